package oracle.jdevimpl.refactoring.preview;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import oracle.bali.share.nls.StringUtils;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.ContextMenu;
import oracle.ide.controller.ContextMenuListener;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.controls.Toolbar;
import oracle.ide.log.LogManager;
import oracle.ide.log.LogPage;
import oracle.ide.util.IdeUtil;
import oracle.ide.view.View;
import oracle.javatools.icons.OracleIcons;
import oracle.jdeveloper.refactoring.model.BaseUsageEntry;
import oracle.jdeveloper.refactoring.model.UsageModel;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.RefactorAddin;
import oracle.jdevimpl.refactoring.model.SearchOperationImpl;
import oracle.jdevimpl.refactoring.preview.model.TreeBuilder;
import oracle.jdevimpl.refactoring.preview.model.UsageNode;
import oracle.jdevimpl.refactoring.preview.model.UsagesLeaf;

/**
 * A log page that shows the usages of a UsageSource as a tree of packages (or
 * directories), files, optionally methods, and source lines. Double-clicking a line
 * goes to the usage in the editor.
 * <p>
 * The toolbar is made by createToolbar, which subclasses override to pick their
 * buttons from the add...Button methods. The page is also the Controller of those
 * buttons' actions.
 */
public class UsagesLogPage extends LogPage
  implements Controller, ContextMenuListener
{
  /**
   * The Refresh command; BackgroundUsagesLogPage enables it by this number.
   */
  public static final int REFRESH_CMD_ID = 51;

  /**
   * Runs the refactoring from a preview page.
   */
  public static int DO_REFACTORING_CMD_ID;

  /**
   * Goes to the source of the selected usage.
   */
  public static int SHOW_MATCH_CMD_ID;

  /**
   * Locks the page so that later searches do not reuse it.
   */
  public static int LOCK_PAGE_CMD_ID;

  /**
   * Groups the usages by the method that contains them.
   */
  public static int SHOW_METHODS_CMD_ID;

  private static boolean _actionsCreated;

  private UsageSource _usageSource;
  private UsageModel _usageModel;
  private boolean _locked;

  private JPanel _panel;
  private JTree _tree;
  private DefaultTreeModel _treeModel;
  private TreeCellRenderer _renderer;
  private Toolbar _toolbar;
  private ContextMenu _contextMenu;
  // The actions this page is a controller of, each once.
  private final ArrayList<IdeAction> _controlledActions = new ArrayList<IdeAction>();

  private final PropertyChangeListener _entryListener = new PropertyChangeListener()
  {
    public void propertyChange(final PropertyChangeEvent event)
    {
      // Entries change from editor and search threads; the tree is only touched on the
      // event thread.
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          whenUsageEntryChanged(event);
        }
      });
    }
  };

  public UsagesLogPage()
  {
    createActions();
  }

  /**
   * Shows the usages the search operation has already found, in the selected usages
   * page when it may be reused, otherwise in a new page.
   *
   * @param searchOperation a search operation whose search has run.
   * @param useNewTab if true, a new page is always created.
   */
  public static void showUsages(SearchOperationImpl searchOperation, boolean useNewTab)
  {
    UsagesLogPage page = null;
    if (!useNewTab)
    {
      LogPage selected = LogManager.getLogManager().getSelectedPage();
      if (selected != null && selected.getClass() == UsagesLogPage.class &&
          !((UsagesLogPage) selected).isLocked())
      {
        page = (UsagesLogPage) selected;
      }
    }
    if (page == null)
    {
      page = new UsagesLogPage();
    }
    page.setUsageSource(searchOperation);
    page.showPage();
  }

  // ---- usage source and model ----

  /**
   * Sets what the page shows; the usages of a previous source are dropped.
   */
  public void setUsageSource(UsageSource usageSource)
  {
    if (_usageSource != usageSource && _usageModel != null)
    {
      _usageModel.removePropertyChangeListener(_entryListener);
      _usageModel = null;
    }
    _usageSource = usageSource;
  }

  public UsageSource getUsageSource()
  {
    return _usageSource;
  }

  /**
   * Whether the usage source can search again.
   */
  protected boolean canSearch()
  {
    return _usageSource != null && _usageSource.canSearch();
  }

  /**
   * Replaces the usages shown and rebuilds the tree.
   */
  protected void setUsageModel(UsageModel usageModel)
  {
    if (_usageModel != null)
    {
      _usageModel.removePropertyChangeListener(_entryListener);
    }
    _usageModel = usageModel;
    if (_usageModel != null)
    {
      _usageModel.addPropertyChangeListener(_entryListener);
    }
    rebuildTree();
  }

  protected UsageModel getUsageModel()
  {
    return _usageModel;
  }

  /**
   * Called as a background search adds usages: the tree is rebuilt from the whole
   * model, which already holds the added usages.
   *
   * @param usageModel all usages found so far.
   * @param added the usages just added.
   */
  protected void updateUsageModel(UsageModel usageModel, UsageModel added)
  {
    if (usageModel != _usageModel)
    {
      setUsageModel(usageModel);
    }
    else
    {
      rebuildTree();
    }
  }

  // ---- the page ----

  /**
   * Adds the page to the log window, or brings it to the front, and shows the usages of
   * the usage source.
   *
   * @return true if the page is showing.
   */
  public boolean showPage()
  {
    getGUI();
    if (_usageSource != null && _usageModel == null)
    {
      setUsageModel(_usageSource.getUsageModel());
    }
    else
    {
      rebuildTree();
    }
    LogManager.getLogManager().showPage(this);
    return true;
  }

  /**
   * Brings the page to the front.
   *
   * @param focus whether the tree should get the focus.
   */
  protected void requestShow(boolean focus)
  {
    LogManager.getLogManager().showPage(this);
    if (focus && _tree != null)
    {
      _tree.requestFocusInWindow();
    }
  }

  /**
   * Removes the page from the log window.
   */
  public void closePage()
  {
    if (_usageModel != null)
    {
      _usageModel.removePropertyChangeListener(_entryListener);
    }
    removeControllers();
    LogManager.getLogManager().removePage(this);
  }

  private void removeControllers()
  {
    for (IdeAction action : _controlledActions)
    {
      action.removeController(this);
    }
    _controlledActions.clear();
  }

  public boolean isLocked()
  {
    return _locked;
  }

  public void setLocked(boolean locked)
  {
    _locked = locked;
  }

  public String getTitleName()
  {
    if (_usageSource != null)
    {
      return _usageSource.getShortTitle();
    }
    return StringUtils.stripMnemonic(RefactoringArb.getString(3));
  }

  public Icon getTabIcon()
  {
    return OracleIcons.getIcon("find.png"); // NOI18N
  }

  /**
   * The panel holding the toolbar and the usages tree; made on first use.
   */
  public Component getGUI()
  {
    if (_panel == null)
    {
      _treeModel = new DefaultTreeModel(new UsageNode());
      _tree = new JTree(_treeModel);
      // The root has no label of its own: the tab shows the title.
      _tree.setRootVisible(false);
      _tree.setShowsRootHandles(true);
      _renderer = new UsageCellRenderer();
      _tree.setCellRenderer(_renderer);
      _tree.addMouseListener(new MouseAdapter()
      {
        public void mouseClicked(MouseEvent e)
        {
          if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e))
          {
            goToSelectedUsage(true);
          }
        }

        public void mousePressed(MouseEvent e)
        {
          maybeShowPopup(e);
        }

        public void mouseReleased(MouseEvent e)
        {
          maybeShowPopup(e);
        }
      });
      // Go to Source follows the chosen row.
      _tree.addTreeSelectionListener(new TreeSelectionListener()
      {
        public void valueChanged(TreeSelectionEvent e)
        {
          View.updateToolbarActions(_toolbar);
        }
      });

      _toolbar = createToolbar();
      _panel = new JPanel(new BorderLayout());
      if (_toolbar != null)
      {
        _panel.add(_toolbar, BorderLayout.NORTH);
      }
      _panel.add(new JScrollPane(_tree), BorderLayout.CENTER);
    }
    return _panel;
  }

  public JTree getTree()
  {
    getGUI();
    return _tree;
  }

  public Toolbar getToolbar()
  {
    getGUI();
    return _toolbar;
  }

  // ---- toolbar ----

  /**
   * The toolbar of a plain usages page. Subclasses override this.
   */
  protected Toolbar createToolbar()
  {
    Toolbar toolbar = new Toolbar();
    addRefreshButton(toolbar);
    addShowMatchButton(toolbar);
    addLockPageButton(toolbar);
    addShowMethodsButton(toolbar);
    return toolbar;
  }

  protected final void addRefreshButton(Toolbar toolbar)
  {
    toolbar.add(getAction(REFRESH_CMD_ID));
  }

  protected final void addRunButton(Toolbar toolbar)
  {
    toolbar.add(getAction(DO_REFACTORING_CMD_ID));
  }

  protected final void addShowMatchButton(Toolbar toolbar)
  {
    toolbar.add(getAction(SHOW_MATCH_CMD_ID));
  }

  protected final void addLockPageButton(Toolbar toolbar)
  {
    toolbar.add(getAction(LOCK_PAGE_CMD_ID));
  }

  protected final void addShowMethodsButton(Toolbar toolbar)
  {
    toolbar.add(getAction(SHOW_METHODS_CMD_ID));
  }

  /**
   * The action of the command, with this page among its controllers.
   */
  protected IdeAction getAction(int commandId)
  {
    IdeAction action = IdeAction.get(commandId);
    // Registered once per page, however often the action is asked for.
    if (!_controlledActions.contains(action))
    {
      _controlledActions.add(action);
      action.addController(this);
    }
    return action;
  }

  /**
   * Makes the actions of the toolbar commands once.
   */
  private static void createActions()
  {
    if (!_actionsCreated)
    {
      DO_REFACTORING_CMD_ID = Ide.findOrCreateCmdID("REFACTORING_PREVIEW.DO_REFACTORING"); // NOI18N
      SHOW_MATCH_CMD_ID = Ide.findOrCreateCmdID("REFACTORING_PREVIEW.SHOW_MATCH"); // NOI18N
      LOCK_PAGE_CMD_ID = Ide.findOrCreateCmdID("REFACTORING_PREVIEW.LOCK_PAGE"); // NOI18N
      SHOW_METHODS_CMD_ID = Ide.findOrCreateCmdID("REFACTORING_PREVIEW.SHOW_METHODS"); // NOI18N

      createAction(REFRESH_CMD_ID, RefactoringArb.getString(28), "refresh.png"); // NOI18N
      createAction(DO_REFACTORING_CMD_ID, RefactoringArb.getString(30), "run.png"); // NOI18N
      createAction(SHOW_MATCH_CMD_ID, RefactoringArb.getString(31), "goto.png"); // NOI18N
      createAction(LOCK_PAGE_CMD_ID, RefactoringArb.getString(32), "lock.png"); // NOI18N
      createAction(SHOW_METHODS_CMD_ID, RefactoringArb.getString(33), "method.png"); // NOI18N
      _actionsCreated = true;
    }
  }

  private static void createAction(int commandId, String label, String iconName)
  {
    // The mnemonic is stripped for display and passed as a key code.
    IdeAction.get(commandId, null, StringUtils.stripMnemonic(label), null,
                  Integer.valueOf(StringUtils.getMnemonicKeyCode(label)),
                  OracleIcons.getIcon(iconName), null, true);
  }

  // ---- Controller ----

  public boolean handleEvent(IdeAction action, Context context)
  {
    int commandId = action.getCommandId();
    if (commandId == REFRESH_CMD_ID)
    {
      whenRefresh();
    }
    else if (commandId == SHOW_MATCH_CMD_ID)
    {
      goToSelectedUsage(true);
    }
    else if (commandId == LOCK_PAGE_CMD_ID)
    {
      _locked = !_locked;
      action.setState(_locked);
    }
    else if (commandId == SHOW_METHODS_CMD_ID)
    {
      RefactorAddin addin = RefactorAddin.getInstance();
      boolean showMethods = !addin.getPreferenceFlag(RefactorAddin.PREF_SHOW_METHODS);
      addin.setPreferenceFlag(RefactorAddin.PREF_SHOW_METHODS, showMethods);
      action.setState(showMethods);
      rebuildTree();
    }
    else
    {
      return false;
    }
    return true;
  }

  public boolean update(IdeAction action, Context context)
  {
    int commandId = action.getCommandId();
    if (commandId == REFRESH_CMD_ID)
    {
      action.setEnabled(canSearch());
    }
    else if (commandId == SHOW_MATCH_CMD_ID)
    {
      action.setEnabled(getSelectedLeaf() != null);
    }
    else if (commandId == LOCK_PAGE_CMD_ID)
    {
      action.setEnabled(true);
      action.setState(_locked);
    }
    else if (commandId == SHOW_METHODS_CMD_ID)
    {
      action.setEnabled(true);
      action.setState(RefactorAddin.getInstance().getPreferenceFlag(RefactorAddin.PREF_SHOW_METHODS));
    }
    else
    {
      return false;
    }
    return true;
  }

  /**
   * Searches again and shows the new usages.
   */
  protected void whenRefresh()
  {
    if (canSearch())
    {
      _usageSource.doSearch();
      setUsageModel(_usageSource.getUsageModel());
    }
  }

  // ---- context menu ----

  public void menuWillShow(ContextMenu contextMenu)
  {
    contextMenu.add(contextMenu.createMenuItem(getAction(SHOW_MATCH_CMD_ID)));
    contextMenu.add(contextMenu.createMenuItem(getAction(REFRESH_CMD_ID)));
  }

  public void menuWillHide(ContextMenu contextMenu)
  {
  }

  public boolean handleDefaultAction(Context context)
  {
    return goToSelectedUsage(true);
  }

  private void maybeShowPopup(MouseEvent e)
  {
    if (e.isPopupTrigger())
    {
      TreePath path = _tree.getPathForLocation(e.getX(), e.getY());
      if (path != null && !_tree.isPathSelected(path))
      {
        _tree.setSelectionPath(path);
      }
      if (_contextMenu == null)
      {
        _contextMenu = new ContextMenu();
        _contextMenu.addContextMenuListener(this);
      }
      _contextMenu.show(getContext(), _tree, e.getX(), e.getY());
    }
  }

  // ---- tree ----

  /**
   * Called with the root each time the usages tree has been (re)built.
   *
   * @param usageNode the root of the usages.
   * @param treeCellRenderer the renderer the tree uses.
   */
  protected void onUsagesTreeBuilt(UsageNode usageNode, TreeCellRenderer treeCellRenderer)
  {
  }

  private void rebuildTree()
  {
    if (_tree == null)
    {
      return;
    }

    UsageNode root = new UsageNode();
    _treeModel.setRoot(root);
    if (_usageModel != null && _usageSource != null)
    {
      TreeBuilder treeBuilder = new TreeBuilder();
      treeBuilder.build_by_packages(_usageSource.getContext(), _usageModel, _treeModel,
                                    false, true);
    }
    _treeModel.nodeStructureChanged(root);
    IdeUtil.expandAllTreeRows(_tree);
    onUsagesTreeBuilt(root, _renderer);
  }

  private void whenUsageEntryChanged(PropertyChangeEvent event)
  {
    if (_treeModel == null || !(event.getSource() instanceof BaseUsageEntry))
    {
      return;
    }
    UsageNode root = (UsageNode) _treeModel.getRoot();
    root.whenUsageEntryChanged((BaseUsageEntry) event.getSource(), event);
    _tree.repaint();
  }

  private UsageNode getSelectedLeaf()
  {
    if (_tree == null)
    {
      return null;
    }
    TreePath path = _tree.getSelectionPath();
    if (path == null)
    {
      return null;
    }
    Object node = path.getLastPathComponent();
    if (node instanceof UsageNode &&
        ((UsageNode) node).getUserObject() instanceof UsagesLeaf)
    {
      return (UsageNode) node;
    }
    return null;
  }

  /**
   * Opens the editor at the selected usage.
   *
   * @return true if a usage was selected.
   */
  private boolean goToSelectedUsage(boolean focusEditor)
  {
    UsageNode node = getSelectedLeaf();
    if (node == null)
    {
      return false;
    }
    UsagesLeaf leaf = (UsagesLeaf) node.getUserObject();
    if (leaf.getEntryCount() > 0)
    {
      leaf.goToChange(focusEditor);
    }
    return true;
  }
}
