/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.navigator;

import oracle.ide.controller.ContextMenu;

/**
 * The workspace navigator and its right-click menu.
 */
public class NavigatorManager {
  private static final NavigatorManager WORKSPACE_NAVIGATOR = new NavigatorManager();

  private final ContextMenu _contextMenu = new ContextMenu();

  public static NavigatorManager getWorkspaceNavigatorManager() {
    return WORKSPACE_NAVIGATOR;
  }

  public ContextMenu getContextMenu() {
    return _contextMenu;
  }
}
