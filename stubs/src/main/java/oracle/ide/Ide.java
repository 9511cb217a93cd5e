/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide;

import java.util.HashMap;
import java.util.Map;

import oracle.ide.config.DTCache;
import oracle.ide.config.IdeSettings;
import oracle.ide.controller.Menubar;
import oracle.ide.keyboard.KeyStrokeContextRegistry;
import oracle.ide.model.Project;
import oracle.ide.model.Workspace;
import oracle.ide.model.Workspaces;

/**
 * Static access to the running IDE. The launcher sets the main window, menu bar, IDE arguments
 * and active workspace and project; until then they are null (the arguments: none, no UI).
 */
public final class Ide {
  private static final int FIRST_CMD_ID = 10000;

  private static final Map<String, Integer> _cmdIds = new HashMap<String, Integer>();
  private static final Workspaces _workspaces = new Workspaces();
  private static final IdeSettings _settings = new IdeSettings();
  private static final DTCache _dtCache = new DTCache();
  private static volatile IdeArgs _ideArgs = new IdeArgs(new String[0], false);
  private static volatile IdeMainWindow _mainWindow;
  private static volatile Menubar _menubar;
  private static volatile KeyStrokeContextRegistry _keyStrokeContextRegistry;
  private static volatile Workspace _activeWorkspace;
  private static volatile Project _activeProject;

  private Ide() {
  }

  /** The number of a command name; the same name always gets the same number. */
  public static int findOrCreateCmdID(String name) {
    synchronized (_cmdIds) {
      Integer id = _cmdIds.get(name);
      if (id == null) {
        id = Integer.valueOf(FIRST_CMD_ID + _cmdIds.size());
        _cmdIds.put(name, id);
      }
      return id.intValue();
    }
  }

  public static IdeArgs getIdeArgs() {
    return _ideArgs;
  }

  public static void setIdeArgs(IdeArgs ideArgs) {
    _ideArgs = ideArgs;
  }

  public static IdeMainWindow getMainWindow() {
    return _mainWindow;
  }

  public static void setMainWindow(IdeMainWindow mainWindow) {
    _mainWindow = mainWindow;
  }

  /** True once the launcher has set a main window. */
  public static boolean isRunning() {
    return _mainWindow != null;
  }

  public static Menubar getMenubar() {
    return _menubar;
  }

  public static void setMenubar(Menubar menubar) {
    _menubar = menubar;
  }

  public static synchronized KeyStrokeContextRegistry getKeyStrokeContextRegistry() {
    if (_keyStrokeContextRegistry == null) {
      _keyStrokeContextRegistry = new KeyStrokeContextRegistry();
    }
    return _keyStrokeContextRegistry;
  }

  public static Workspaces getWorkspaces() {
    return _workspaces;
  }

  public static Workspace getActiveWorkspace() {
    return _activeWorkspace;
  }

  /** Makes the workspace active, adding it to the open workspaces. */
  public static void setActiveWorkspace(Workspace workspace) {
    if (workspace != null) {
      _workspaces.add(workspace);
    }
    _activeWorkspace = workspace;
  }

  public static Project getActiveProject() {
    return _activeProject;
  }

  public static void setActiveProject(Project project) {
    _activeProject = project;
  }

  public static IdeSettings getSettings() {
    return _settings;
  }

  public static DTCache getDTCache() {
    return _dtCache;
  }
}
