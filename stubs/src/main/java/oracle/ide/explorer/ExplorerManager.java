/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.explorer;

import oracle.ide.controller.ContextMenu;

/** The structure explorer; only its context menu is used. */
public final class ExplorerManager {
  private static final ExplorerManager _instance = new ExplorerManager();

  private final ContextMenu _contextMenu = new ContextMenu();

  private ExplorerManager() {
  }

  public static ExplorerManager getExplorerManager() {
    return _instance;
  }

  public ContextMenu getContextMenu() {
    return _contextMenu;
  }
}
