/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.keyboard;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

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
 * the action of that command; an action made later gets its key stroke when it is made.
 */
public class KeyStrokeContextRegistry {
  private static final Map<Integer, KeyStroke> _keys = new HashMap<Integer, KeyStroke>();

  /** The key stroke defined for the command id, or null. */
  public static synchronized KeyStroke getAccelerator(int commandId) {
    return _keys.get(commandId);
  }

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
        int commandId = Ide.findOrCreateCmdID(accelerator.getAttribute("command"));
        IdeAction action = IdeAction.find(commandId);
        KeyStroke key = KeyStroke.getKeyStroke(accelerator.getAttribute("key"));
        if (key != null) {
          synchronized (KeyStrokeContextRegistry.class) {
            _keys.put(commandId, key);
          }
        }
        if (action != null && key != null) {
          action.putValue(Action.ACCELERATOR_KEY, key);
        }
      }
    } catch (Exception e) {
      throw new IllegalStateException("Cannot read " + url, e);
    }
  }
}
