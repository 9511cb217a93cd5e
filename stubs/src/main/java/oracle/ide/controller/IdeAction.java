/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.controller;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.KeyStroke;

import oracle.ide.Context;
import oracle.ide.keyboard.KeyStrokeContextRegistry;
import oracle.ide.view.View;

/**
 * A Swing action for one command id. There is one action per id, made by get and looked up by
 * find. Updating or running the action asks its controllers in the order they were added; the
 * first one that returns true ends the round. When none does, the controller of the context's view
 * is asked.
 */
public class IdeAction extends AbstractAction {
  private static final Map<Integer, IdeAction> _actions = new HashMap<Integer, IdeAction>();

  private final int _commandId;
  private final List<Controller> _controllers = new CopyOnWriteArrayList<Controller>();
  /** The context of the last update; choosing the action from a menu runs it against this. */
  private Context _context;

  protected IdeAction(int commandId, String name, Integer mnemonic, Icon icon, boolean enabled) {
    super(name, icon);
    _commandId = commandId;
    if (mnemonic != null) {
      putValue(MNEMONIC_KEY, mnemonic);
    }
    setEnabled(enabled);
  }

  /** The action registered for the id, or null. */
  public static IdeAction find(int commandId) {
    synchronized (_actions) {
      return _actions.get(commandId);
    }
  }

  /** The action registered for the id, made without a label when there is none yet. */
  public static IdeAction get(int commandId) {
    return get(commandId, null, null, null, null, (Icon)null, null, true);
  }

  /**
   * The action registered for the id; the first call for an id makes it from the other arguments.
   * This host keeps no command classes, action categories or action data, so those are not used.
   */
  public static IdeAction get(int commandId, String commandClass, String name, String category,
                              Integer mnemonic, Icon icon, Object data, boolean enabled) {
    synchronized (_actions) {
      IdeAction action = _actions.get(commandId);
      if (action == null) {
        action = new IdeAction(commandId, name, mnemonic, icon, enabled);
        KeyStroke key = KeyStrokeContextRegistry.getAccelerator(commandId);
        if (key != null) {
          action.putValue(ACCELERATOR_KEY, key);
        }
        _actions.put(commandId, action);
      }
      return action;
    }
  }

  /**
   * As above, with the icon read from a resource class by number (its getIcon(int) method).
   */
  public static IdeAction get(int commandId, String commandClass, String name, String category,
                              Integer mnemonic, Object iconBundle, int iconKey, Object data,
                              boolean enabled) {
    return get(commandId, commandClass, name, category, mnemonic, loadIcon(iconBundle, iconKey),
               data, enabled);
  }

  private static Icon loadIcon(Object bundle, int key) {
    if (bundle == null) {
      return null;
    }
    try {
      Method getIcon = bundle.getClass().getMethod("getIcon", int.class);
      Object icon = getIcon.invoke(bundle, key);
      return icon instanceof Icon ? (Icon)icon : null;
    } catch (Exception e) {
      return null;
    }
  }

  public int getCommandId() {
    return _commandId;
  }

  public void addController(Controller controller) {
    _controllers.add(controller);
  }

  public void removeController(Controller controller) {
    _controllers.remove(controller);
  }

  /** The checked state of a check box item ("Check" value set). */
  public void setState(boolean state) {
    putValue(SELECTED_KEY, state);
  }

  /** Asks the controllers to enable or disable this action for the context. */
  public void updateAction(Context context) {
    _context = context;
    for (Controller controller : _controllers) {
      if (!isHidden(controller) && controller.update(this, context)) {
        return;
      }
    }
    Controller viewController = getViewController(context);
    if (viewController != null) {
      viewController.update(this, context);
    }
  }

  /** Runs the action: the first controller whose handleEvent returns true ends it. */
  public void performAction(Context context) {
    for (Controller controller : _controllers) {
      if (!isHidden(controller) && controller.handleEvent(this, context)) {
        return;
      }
    }
    Controller viewController = getViewController(context);
    if (viewController != null) {
      viewController.handleEvent(this, context);
    }
  }

  public void actionPerformed(ActionEvent e) {
    Context context = _context;
    if (context == null) {
      View view = View.getActiveView();
      context = view != null ? view.getContext() : null;
    }
    performAction(context);
  }

  /** A view that is not on screen, such as a log page behind another tab: its toolbar can't be used. */
  private static boolean isHidden(Controller controller) {
    if (!(controller instanceof View)) {
      return false;
    }
    Component gui = ((View)controller).getGUI();
    return gui == null || !gui.isShowing();
  }

  private static Controller getViewController(Context context) {
    View view = context != null ? context.getView() : null;
    return view != null ? view.getController() : null;
  }
}
