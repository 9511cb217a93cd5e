/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.view;

import java.awt.Component;

import javax.swing.AbstractButton;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.controls.Toolbar;

/**
 * Something the main window shows: an editor, the navigator, a log page. It keeps the context its
 * actions run in. The window marks the view the user works in as the active one.
 */
public class View {
  private static volatile View _activeView;

  private Context _context;

  public static View getActiveView() {
    return _activeView;
  }

  public static void setActiveView(View view) {
    _activeView = view;
  }

  /**
   * The context of this view: workspace, project, node, selection, and the view itself. Until one
   * is set, a context of the active workspace and project with this view.
   */
  public Context getContext() {
    if (_context == null) {
      Context context = Context.newIdeContext();
      context.setView(this);
      return context;
    }
    return _context;
  }

  public void setContext(Context context) {
    _context = context;
  }

  /**
   * The controller asked for actions none of whose own controllers handled them: the view itself
   * when it is one, else the main window when it is one.
   */
  public Controller getController() {
    Object controller = this instanceof Controller ? this : Ide.getMainWindow();
    return controller instanceof Controller ? (Controller)controller : null;
  }

  /** The component that shows this view, or null. */
  public Component getGUI() {
    return null;
  }

  /** Updates the IdeActions of the toolbar's buttons against the active view's context. */
  public static void updateToolbarActions(Toolbar toolbar) {
    if (toolbar == null) {
      return;
    }
    View view = getActiveView();
    Context context = view != null ? view.getContext() : null;
    for (Component component : toolbar.getComponents()) {
      if (component instanceof AbstractButton
          && ((AbstractButton)component).getAction() instanceof IdeAction) {
        ((IdeAction)((AbstractButton)component).getAction()).updateAction(context);
      }
    }
  }
}
