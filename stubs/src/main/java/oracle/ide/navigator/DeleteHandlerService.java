/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.navigator;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.ide.Context;
import oracle.ide.model.Element;
import oracle.ide.model.Node;

/**
 * The delete handler class to use for each node class.
 */
public class DeleteHandlerService {
  private static final Map<Class<?>, Class<?>> _handlers = new LinkedHashMap<Class<?>, Class<?>>();

  public static synchronized void registerDeleteActionHandler(Class<? extends Node> nodeClass,
                                                              Class<? extends DeleteActionHandler> handlerClass) {
    _handlers.put(nodeClass, handlerClass);
  }

  /**
   * A handler for deleting the context's selection, from the class registered for the nearest
   * superclass of the first selected node; a plain DeleteActionHandler when none is registered.
   */
  public static DeleteActionHandler createDeleteActionHandler(Context context) {
    Node node = context.getNode();
    Element[] selection = context.getSelection();
    if (selection != null && selection.length > 0 && selection[0] instanceof Node) {
      node = (Node)selection[0];
    }
    Class<?> handlerClass = null;
    synchronized (DeleteHandlerService.class) {
      for (Class<?> c = node != null ? node.getClass() : null; c != null && handlerClass == null;
           c = c.getSuperclass()) {
        handlerClass = _handlers.get(c);
      }
    }
    if (handlerClass == null) {
      return new DeleteActionHandler<Node>(context);
    }
    try {
      return (DeleteActionHandler)handlerClass.getConstructor(Context.class).newInstance(context);
    } catch (Exception e) {
      throw new IllegalStateException("Cannot create " + handlerClass.getName(), e);
    }
  }
}
