/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.keyboard;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Keyboard accelerators of the actions. Addins add their definition files, class path resources
 * read through the given class loader; this host keeps their URLs.
 */
public class KeyStrokeContextRegistry {
  private final List<URL> _definitionFiles = new ArrayList<URL>();

  /** Adds the resource when the class loader finds it; a missing resource is ignored. */
  public void addAcceleratorDefinitionFile(ClassLoader loader, String resource) {
    URL url = loader != null ? loader.getResource(resource) : ClassLoader.getSystemResource(resource);
    if (url != null) {
      synchronized (_definitionFiles) {
        _definitionFiles.add(url);
      }
    }
  }
}
