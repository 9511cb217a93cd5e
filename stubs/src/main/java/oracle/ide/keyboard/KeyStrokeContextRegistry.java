/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.keyboard;

import java.io.InputStream;
import java.net.URL;

import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.ide.Ide;
import oracle.ide.controller.IdeAction;

/**
 * Keyboard accelerators of the actions. An addin adds its definition file, a class path resource
 * of <accelerator command="COMMAND_NAME" key="ctrl alt R"/> entries; each binds the key stroke to
 * the action of that command, which must exist by then.
 */
public class KeyStrokeContextRegistry {
  /** Reads the resource when the class loader finds it; a missing resource is ignored. */
  public void addAcceleratorDefinitionFile(ClassLoader loader, String resource) {
    URL url = loader != null ? loader.getResource(resource) : ClassLoader.getSystemResource(resource);
    if (url == null) {
      return;
    }
    try (InputStream in = url.openStream()) {
      NodeList accelerators = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
          .getElementsByTagName("accelerator");
      for (int i = 0; i < accelerators.getLength(); i++) {
        Element accelerator = (Element)accelerators.item(i);
        IdeAction action = IdeAction.find(Ide.findOrCreateCmdID(accelerator.getAttribute("command")));
        KeyStroke key = KeyStroke.getKeyStroke(accelerator.getAttribute("key"));
        if (action != null && key != null) {
          action.putValue(Action.ACCELERATOR_KEY, key);
        }
      }
    } catch (Exception e) {
      throw new IllegalStateException("Cannot read " + url, e);
    }
  }
}
