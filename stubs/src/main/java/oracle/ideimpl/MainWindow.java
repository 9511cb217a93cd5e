/* Stand-in for the host IDE's main window: plain Swing, with a menu bar, navigator, code editors and log window. */
package oracle.ideimpl;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.IdeMainWindow;
import oracle.ide.ceditor.CodeEditor;
import oracle.ide.controller.CommandProcessor;
import oracle.ide.controller.ContextMenu;
import oracle.ide.controller.ContextMenuListener;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.controller.IdeActions;
import oracle.ide.controller.Menubar;
import oracle.ide.controller.MenuManager;
import oracle.ide.editor.Editor;
import oracle.ide.editor.EditorManager;
import oracle.ide.editor.OpenEditorOptions;
import oracle.ide.log.LogManager;
import oracle.ide.log.LogPage;
import oracle.ide.model.Element;
import oracle.ide.model.Node;
import oracle.ide.model.Project;
import oracle.ide.model.RelativeDirectoryContextFolder;
import oracle.ide.model.Workspace;
import oracle.ide.navigator.NavigatorManager;
import oracle.ide.navigator.NavigatorWindow;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.ide.util.dnd.DragDropManager;
import oracle.ide.util.dnd.DragHelper;
import oracle.ide.util.dnd.DropHelper;
import oracle.ide.view.View;
import oracle.jdeveloper.JDeveloperMenuConstants;
import oracle.jdevimpl.runner.debug.JDebugger;

/**
 * The main window: File (Save All), Edit (Undo, Redo) and Search menus and the menus addins add;
 * the navigator tree of workspace, project, package folders and files; a tab per open code
 * editor; and the log window, a tab per log page. Tabs show the titles of their files and pages as
 * these change. As the controller of views that have none, it renames a file plainly when File >
 * Rename is left to it.
 */
public class MainWindow extends IdeMainWindow implements Controller {
  private final Workspace _workspace;
  private final Navigator _navigator = new Navigator();
  private final JTabbedPane _editors = new JTabbedPane();
  private final JTabbedPane _log = new JTabbedPane();
  private String _shownFiles = "";

  public MainWindow(Workspace workspace) {
    super("Java IDE");
    _workspace = workspace;
    Ide.setMainWindow(this);
    Menubar menubar = new Menubar();
    Ide.setMenubar(menubar);
    setJMenuBar(menubar);
    createMenus(menubar);

    JSplitPane center = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, _navigator.getGUI(), _editors);
    center.setDividerLocation(260);
    JSplitPane main = new JSplitPane(JSplitPane.VERTICAL_SPLIT, center, _log);
    main.setDividerLocation(520);
    main.setResizeWeight(1.0);
    getContentPane().add(main, BorderLayout.CENTER);

    EditorManager.getEditorManager().addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        if ("activeEditor".equals(e.getPropertyName())) {
          showEditor((Editor)e.getNewValue());
        } else if ("closedEditor".equals(e.getPropertyName())) {
          _editors.remove(((Editor)e.getOldValue()).getGUI());
        }
      }
    });
    _editors.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        for (Editor editor : EditorManager.getEditorManager().getAllEditors()) {
          if (editor.getGUI() != null && editor.getGUI() == _editors.getSelectedComponent()) {
            View.setActiveView(editor);
          }
        }
      }
    });
    LogManager.getLogManager().addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        showLogPages();
      }
    });
    showLogPages();
    refreshNavigator();
    // Files that refactorings create, move or delete show up in the navigator.
    new Timer(1000, new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        refreshNavigator();
      }
    }).start();
    setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    setSize(1100, 800);
  }

  private void createMenus(Menubar menubar) {
    JMenu file = menubar.createMenu("&File", 1.0f);
    file.add(new JMenuItem(new AbstractAction("Save All") {
      public void actionPerformed(ActionEvent e) {
        saveAll();
      }
    }));
    // The host's File > Rename; the refactoring addin takes it over for Java sources.
    file.add(new JMenuItem(IdeActions.getFileRenameAction()));
    menubar.add(file);
    JMenu edit = menubar.createMenu("&Edit", 2.0f);
    edit.add(new JMenuItem(new AbstractAction("Undo") {
      public void actionPerformed(ActionEvent e) {
        runCommand(true);
      }
    }));
    edit.add(new JMenuItem(new AbstractAction("Redo") {
      public void actionPerformed(ActionEvent e) {
        runCommand(false);
      }
    }));
    edit.add(new JMenuItem(IdeActions.getFileRemoveFromDiskAction()));
    menubar.add(edit);
    JMenu search = menubar.createMenu("&Search", JDeveloperMenuConstants.WEIGHT_SEARCH_MENU);
    MenuManager.putJMenu("Search", search);
    menubar.add(search);
    // The debugger's way to set a breakpoint: a line breakpoint at the caret of the active editor.
    JMenu debug = menubar.createMenu("&Debug", 6.0f);
    debug.add(new JMenuItem(new AbstractAction("Toggle Breakpoint") {
      public void actionPerformed(ActionEvent e) {
        View view = View.getActiveView();
        JDebugger.getInstance().toggleBreakpoint(view != null ? view.getContext() : null);
      }
    }));
    menubar.add(debug);
  }

  /** Writes every changed node of the workspace's projects. */
  public void saveAll() {
    try {
      for (Node node : nodes()) {
        if (node.isDirty()) {
          node.save();
        }
      }
    } catch (Exception e) {
      JOptionPane.showMessageDialog(this, e.getMessage(), "Save All", JOptionPane.ERROR_MESSAGE);
    }
  }

  private void runCommand(boolean undo) {
    try {
      if (undo) {
        CommandProcessor.getInstance().undo();
      } else {
        CommandProcessor.getInstance().redo();
      }
    } catch (Exception e) {
      JOptionPane.showMessageDialog(this, String.valueOf(e.getMessage()), undo ? "Undo" : "Redo",
                                    JOptionPane.ERROR_MESSAGE);
    }
  }

  private List<Node> nodes() {
    List<Node> nodes = new ArrayList<Node>();
    for (Iterator<Project> projects = _workspace.getChildren(); projects.hasNext();) {
      for (Iterator<Node> children = projects.next().getChildren(); children.hasNext();) {
        nodes.add(children.next());
      }
    }
    return nodes;
  }

  private void showEditor(Editor editor) {
    Component gui = editor.getGUI();
    if (gui == null) {
      return;
    }
    if (_editors.indexOfComponent(gui) < 0) {
      _editors.addTab(title(editor), gui);
    }
    _editors.setSelectedComponent(gui);
  }

  private static String title(Editor editor) {
    Node node = editor.getContext().getNode();
    return node != null ? node.getShortLabel() : "";
  }

  private void showLogPages() {
    LogPage[] pages = LogManager.getLogManager().getPages();
    List<Component> shown = new ArrayList<Component>();
    for (LogPage page : pages) {
      Component gui = page.getGUI();
      if (gui != null) {
        shown.add(gui);
        int index = _log.indexOfComponent(gui);
        if (index < 0) {
          _log.addTab(page.getTitleName(), page.getTabIcon(), gui);
        } else {
          _log.setTitleAt(index, page.getTitleName());
        }
      }
    }
    for (int i = _log.getTabCount() - 1; i >= 0; i--) {
      if (!shown.contains(_log.getComponentAt(i))) {
        _log.removeTabAt(i);
      }
    }
    LogPage selected = LogManager.getLogManager().getSelectedPage();
    if (selected != null && selected.getGUI() != null && _log.indexOfComponent(selected.getGUI()) >= 0) {
      _log.setSelectedComponent(selected.getGUI());
    }
  }

  /** Rebuilds the navigator tree when the files of the projects changed. */
  public void refreshNavigator() {
    StringBuilder files = new StringBuilder();
    for (Node node : nodes()) {
      files.append(node.getURL()).append('\n');
    }
    for (Iterator<Project> projects = _workspace.getChildren(); projects.hasNext();) {
      files.append(folders(URLFileSystem.getPlatformPathName(projects.next().getURL()))).append('\n');
    }
    if (!files.toString().equals(_shownFiles)) {
      _shownFiles = files.toString();
      _navigator.rebuild();
      // A renamed file's editor tab takes its new name.
      for (Editor editor : EditorManager.getEditorManager().getAllEditors()) {
        int index = _editors.indexOfComponent(editor.getGUI());
        if (index >= 0) {
          _editors.setTitleAt(index, title(editor));
        }
      }
    }
  }

  public boolean update(IdeAction action, Context context) {
    return false;
  }

  /** File > Rename that no addin took: renames the file only, on disk and in the project. */
  public boolean handleEvent(IdeAction action, Context context) {
    Node node = context.getNode();
    if (action != IdeActions.getFileRenameAction() || !nodes().contains(node)) {
      return false;
    }
    String name = (String)JOptionPane.showInputDialog(this, "New name:", "Rename",
        JOptionPane.PLAIN_MESSAGE, null, null, node.getShortLabel());
    if (name != null && !name.equals(node.getShortLabel())) {
      URL url = URLFactory.newURL(URLFileSystem.getParent(node.getURL()), name);
      if (URLFileSystem.renameTo(node.getURL(), url)) {
        node.setURL(url);
        refreshNavigator();
      } else {
        JOptionPane.showMessageDialog(this, "Cannot rename " + node.getShortLabel(), "Rename",
                                      JOptionPane.ERROR_MESSAGE);
      }
    }
    return true;
  }

  public Navigator getNavigator() {
    return _navigator;
  }

  public JTabbedPane getLogTabs() {
    return _log;
  }

  /**
   * The workspace navigator: its context's node is the selected node, its selection the selected
   * elements. A double click opens a file in a code editor; a right click shows the navigator's
   * context menu.
   */
  public class Navigator extends NavigatorWindow {
    private final JTree _tree = new JTree(new DefaultMutableTreeNode());
    private final JScrollPane _gui = new JScrollPane(_tree);
    private boolean _rebuilding;

    Navigator() {
      // Only the user's selection makes the navigator active, not a rebuild of the tree.
      _tree.addTreeSelectionListener(e -> {
        if (!_rebuilding) {
          View.setActiveView(this);
        }
      });
      // The host's Delete on the selected nodes.
      NavigatorManager.getWorkspaceNavigatorManager().getContextMenu().addContextMenuListener(new ContextMenuListener() {
        public void menuWillShow(ContextMenu popup) {
          popup.add(popup.createMenuItem(IdeActions.getFileRemoveFromDiskAction()), 0.5f);
        }

        public void menuWillHide(ContextMenu popup) {
        }

        public boolean handleDefaultAction(Context context) {
          return false;
        }
      });
      _tree.addMouseListener(new MouseAdapter() {
        public void mousePressed(MouseEvent e) {
          popup(e);
          if (e.getClickCount() == 2 && getContext().getNode() != null) {
            openEditor(getContext().getNode());
          }
        }

        public void mouseReleased(MouseEvent e) {
          popup(e);
        }
      });
      _tree.setDragEnabled(true);
      _tree.setDropMode(DropMode.ON);
      _tree.setTransferHandler(new DragAndDrop());
    }

    /** Drops the dragged elements on the target as the drop helper registered for it does. */
    public boolean drop(Element[] dragged, Element target) {
      DropHelper helper = DragDropManager.getInstance().findDropHelper(target);
      return helper != null && helper.drop(getContext(), dragged, target);
    }

    /** Drags the selected elements that a drag helper accepts onto an element a drop helper accepts. */
    private class DragAndDrop extends TransferHandler {
      private final DataFlavor _flavor = new DataFlavor(Element[].class, "Elements");
      /** What is being dragged from this tree: drag-over events cannot read the transferable. */
      private Element[] _dragged;

      public int getSourceActions(JComponent c) {
        return MOVE;
      }

      protected Transferable createTransferable(JComponent c) {
        Element[] dragged = getContext().getSelection();
        DragHelper helper = DragDropManager.getInstance().findDragHelper(dragged);
        if (helper == null || !helper.canDrag(dragged)) {
          return null;
        }
        _dragged = dragged;
        return new Transferable() {
          public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] { _flavor };
          }

          public boolean isDataFlavorSupported(DataFlavor flavor) {
            return _flavor.equals(flavor);
          }

          public Object getTransferData(DataFlavor flavor) {
            return dragged;
          }
        };
      }

      protected void exportDone(JComponent source, Transferable data, int action) {
        _dragged = null;
      }

      public boolean canImport(TransferSupport support) {
        Element target = target(support);
        Element[] dragged = dragged(support);
        DropHelper helper = target == null ? null : DragDropManager.getInstance().findDropHelper(target);
        return dragged != null && helper != null && helper.canDrop(getContext(), dragged, target);
      }

      public boolean importData(TransferSupport support) {
        if (!canImport(support)) {
          return false;
        }
        Element[] dragged = dragged(support);
        Element target = target(support);
        // The drop may open dialogs: run it after the drag has ended.
        SwingUtilities.invokeLater(() -> drop(dragged, target));
        return true;
      }

      private Element target(TransferSupport support) {
        if (!support.isDrop()) {
          return null;
        }
        TreePath path = ((JTree.DropLocation)support.getDropLocation()).getPath();
        Object user = path == null ? null : ((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject();
        return user instanceof Element ? (Element)user : null;
      }

      private Element[] dragged(TransferSupport support) {
        return support.isDataFlavorSupported(_flavor) ? _dragged : null;
      }
    }

    private void popup(MouseEvent e) {
      if (e.isPopupTrigger()) {
        TreePath path = _tree.getPathForLocation(e.getX(), e.getY());
        if (path != null && !_tree.isPathSelected(path)) {
          _tree.setSelectionPath(path);
        }
        showContextMenu(_tree, e.getX(), e.getY());
      }
    }

    /** Shows the navigator's context menu for the current selection. */
    public void showContextMenu(Component invoker, int x, int y) {
      View.setActiveView(this);
      NavigatorManager.getWorkspaceNavigatorManager().getContextMenu().show(getContext(), invoker, x, y);
    }

    public Component getGUI() {
      return _gui;
    }

    public JTree getTree() {
      return _tree;
    }

    public Context getContext() {
      Context context = new Context(_workspace, Ide.getActiveProject());
      context.setView(this);
      List<Element> selection = new ArrayList<Element>();
      TreePath[] paths = _tree.getSelectionPaths();
      if (paths != null) {
        for (TreePath path : paths) {
          Object element = ((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject();
          if (element instanceof Element) {
            selection.add((Element)element);
          }
        }
      }
      context.setSelection(selection.toArray(new Element[selection.size()]));
      if (selection.size() == 1 && selection.get(0) instanceof Node) {
        context.setNode((Node)selection.get(0));
      }
      return context;
    }

    /** Selects the tree row of the element, if it shows one. */
    public boolean select(Object element) {
      DefaultMutableTreeNode root = (DefaultMutableTreeNode)_tree.getModel().getRoot();
      for (java.util.Enumeration<?> e = root.depthFirstEnumeration(); e.hasMoreElements();) {
        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)e.nextElement();
        Object user = treeNode.getUserObject();
        if (user == element || (user instanceof RelativeDirectoryContextFolder && element instanceof String
            && ((RelativeDirectoryContextFolder)user).getRelativePath().equals(element))) {
          TreePath path = new TreePath(treeNode.getPath());
          _tree.setSelectionPath(path);
          _tree.scrollPathToVisible(path);
          return true;
        }
      }
      return false;
    }

    void rebuild() {
      DefaultMutableTreeNode root = new DefaultMutableTreeNode(_workspace);
      for (Iterator<Project> projects = _workspace.getChildren(); projects.hasNext();) {
        Project project = projects.next();
        DefaultMutableTreeNode projectNode = new DefaultMutableTreeNode(project);
        root.add(projectNode);
        String rootPath = URLFileSystem.getPlatformPathName(project.getURL());
        Map<String, DefaultMutableTreeNode> folders = new TreeMap<String, DefaultMutableTreeNode>();
        List<Node> children = new ArrayList<Node>();
        for (Iterator<Node> it = project.getChildren(); it.hasNext();) {
          children.add(it.next());
        }
        children.sort((a, b) -> a.getShortLabel().compareTo(b.getShortLabel()));
        for (Node node : children) {
          String relative = relativeFolder(rootPath, node);
          DefaultMutableTreeNode folder = folders.get(relative);
          if (folder == null) {
            folder = new DefaultMutableTreeNode(new RelativeDirectoryContextFolder(project, relative) {
              public String toString() {
                return getRelativePath().isEmpty() ? "(default package)" : getRelativePath().replace('/', '.');
              }
            });
            folders.put(relative, folder);
          }
          folder.add(new DefaultMutableTreeNode(node));
        }
        // Package folders without files show too.
        for (String relative : folders(rootPath)) {
          if (!folders.containsKey(relative)) {
            folders.put(relative, new DefaultMutableTreeNode(new RelativeDirectoryContextFolder(project, relative) {
              public String toString() {
                return getRelativePath().replace('/', '.');
              }
            }));
          }
        }
        for (DefaultMutableTreeNode folder : folders.values()) {
          projectNode.add(folder);
        }
      }
      _rebuilding = true;
      try {
        _tree.setModel(new DefaultTreeModel(root));
      } finally {
        _rebuilding = false;
      }
      for (int i = 0; i < _tree.getRowCount(); i++) {
        _tree.expandRow(i);
      }
    }

    private String relativeFolder(String rootPath, Node node) {
      File parent = new File(URLFileSystem.getPlatformPathName(node.getURL())).getParentFile();
      String path = parent.getPath();
      if (rootPath.endsWith(File.separator)) {
        rootPath = rootPath.substring(0, rootPath.length() - 1);
      }
      if (path.startsWith(rootPath)) {
        path = path.substring(rootPath.length());
      }
      return path.replace(File.separatorChar, '/').replaceAll("^/+", "");
    }
  }

  /** The relative paths of the directories below the root, hidden ones left out. */
  private static List<String> folders(String rootPath) {
    List<String> folders = new ArrayList<String>();
    collectFolders(new File(rootPath), "", folders);
    return folders;
  }

  private static void collectFolders(File directory, String relative, List<String> folders) {
    File[] children = directory.listFiles(File::isDirectory);
    if (children != null) {
      java.util.Arrays.sort(children);
      for (File child : children) {
        if (!child.getName().startsWith(".")) {
          String path = relative.isEmpty() ? child.getName() : relative + "/" + child.getName();
          folders.add(path);
          collectFolders(child, path, folders);
        }
      }
    }
  }

  /** Opens the node in a code editor, in the navigator's context. */
  public CodeEditor openEditor(Node node) {
    Context context = _navigator.getContext();
    context.setNode(node);
    return (CodeEditor)EditorManager.getEditorManager().openEditor(new OpenEditorOptions(context, CodeEditor.class));
  }
}
