/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.util;

import java.util.ArrayList;
import java.util.List;

import oracle.ide.Context;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;

/**
 * A controller made of weighted controllers. update and handleEvent ask them from the highest
 * weight down (equal weights in the order added) until one answers true (update: and enables the
 * action); then the default controller, then the parent.
 */
public class WeightedController implements Controller {
  /** Answers false to everything. */
  public static final Controller NOOP_CONTROLLER = new Controller() {
    public boolean handleEvent(IdeAction action, Context context) {
      return false;
    }

    public boolean update(IdeAction action, Context context) {
      return false;
    }
  };

  /** Passes the action on to the context's view when the view is itself a controller. */
  public static final Controller USE_ACTIVE_VIEW_CONTROLLER = new Controller() {
    public boolean handleEvent(IdeAction action, Context context) {
      Object view = context == null ? null : context.getView();
      return view instanceof Controller && ((Controller)view).handleEvent(action, context);
    }

    public boolean update(IdeAction action, Context context) {
      Object view = context == null ? null : context.getView();
      return view instanceof Controller && ((Controller)view).update(action, context);
    }
  };

  private static final class Entry {
    final Controller controller;
    final double weight;

    Entry(Controller controller, double weight) {
      this.controller = controller;
      this.weight = weight;
    }
  }

  private final Controller _parent;
  private final Controller _defaultController;
  private final List<Entry> _entries = new ArrayList<Entry>();

  public WeightedController(Controller parent, Controller defaultController) {
    _parent = parent;
    _defaultController = defaultController;
  }

  public synchronized void addController(Controller controller, double weight) {
    int i = 0;
    while (i < _entries.size() && _entries.get(i).weight >= weight) {
      i++;
    }
    _entries.add(i, new Entry(controller, weight));
  }

  public synchronized void removeController(Controller controller) {
    for (int i = 0; i < _entries.size(); i++) {
      if (_entries.get(i).controller == controller) {
        _entries.remove(i);
        return;
      }
    }
  }

  private synchronized List<Controller> controllers() {
    List<Controller> ret = new ArrayList<Controller>();
    for (Entry entry : _entries) {
      ret.add(entry.controller);
    }
    if (_defaultController != null) {
      ret.add(_defaultController);
    }
    if (_parent != null) {
      ret.add(_parent);
    }
    return ret;
  }

  public boolean handleEvent(IdeAction action, Context context) {
    for (Controller controller : controllers()) {
      if (controller.handleEvent(action, context)) {
        return true;
      }
    }
    return false;
  }

  /**
   * A controller that answers true but leaves the action disabled passes it on to the next one, so
   * a controller of lower weight can still enable the action for what it handles.
   */
  public boolean update(IdeAction action, Context context) {
    boolean handled = false;
    for (Controller controller : controllers()) {
      if (controller.update(action, context)) {
        handled = true;
        if (action.isEnabled()) {
          return true;
        }
      }
    }
    return handled;
  }
}
