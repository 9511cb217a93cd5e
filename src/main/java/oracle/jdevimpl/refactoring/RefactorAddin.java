/*
 * Sets up the IDE's refactoring support. initialize registers command ids first; when a UI exists
 * it then builds one IdeAction per refactoring, binds each to its controller through a
 * WeightedController, loads keyboard accelerators, builds a Refactor main menu plus a Find Usages
 * item in the Search menu, and registers drag-and-drop helpers. The same object listens to the
 * explorer, editor and workspace navigator context menus. It adds a Refactor submenu there that is
 * filled on first open with copies of the main-menu actions enabled for the current context. Two
 * maps are shared across calls: one from command id to WeightedController, which later add and
 * remove calls look up, and one from action to the controllers registered for it.
 */
package oracle.jdevimpl.refactoring;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import oracle.bali.share.nls.StringUtils;
import oracle.ide.Addin;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.IdeMainWindow;
import oracle.ide.ceditor.CodeEditor;
import oracle.ide.ceditor.CodeMenuConstants;
import oracle.ide.config.ClientSetting;
import oracle.ide.config.IdeSettings;
import oracle.ide.controller.ContextMenu;
import oracle.ide.controller.ContextMenuListener;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.controller.MenuConstants;
import oracle.ide.controller.MenuManager;
import oracle.ide.controller.Menubar;
import oracle.ide.editor.EditorManager;
import oracle.ide.explorer.ExplorerManager;
import oracle.ide.keyboard.KeyStrokeContextRegistry;
import oracle.ide.model.Element;
import oracle.ide.model.ImageNode;
import oracle.ide.model.Node;
import oracle.ide.model.RelativeDirectoryContextFolder;
import oracle.ide.navigator.NavigatorManager;
import oracle.ide.util.ResourceUtils;
import oracle.ide.util.WeightedController;
import oracle.ide.util.dnd.DragDropManager;
import oracle.ide.view.View;
import oracle.jdeveloper.JDeveloperMenuConstants;
import oracle.jdeveloper.model.JavaSourceNode;
import oracle.jdeveloper.refactoring.RefactoringManager;
import oracle.jdeveloper.refactoring.dialogs.CopyableInteger;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdeveloper.sourcecolors.addin.ExportToHTMLAddin;
import oracle.jdevimpl.refactoring.dnd.FolderDropHelper;
import oracle.jdevimpl.refactoring.dnd.JavaSourceNodeDragHelper;
import oracle.jdevimpl.refactoring.highlight.HighlightController;
import oracle.jdevimpl.refactoring.oprs.convertanotoinner.ConvertAnonymousToInnerController;
import oracle.jdevimpl.refactoring.oprs.duplicate.DuplicateClassController;
import oracle.jdevimpl.refactoring.oprs.encapsulate.EncapsulateController;
import oracle.jdevimpl.refactoring.oprs.extractMethod.ExtractMethodController;
import oracle.jdevimpl.refactoring.oprs.extractinterface.ExtractInterfaceController;
import oracle.jdevimpl.refactoring.oprs.inline.InlineController;
import oracle.jdevimpl.refactoring.oprs.introduce.IntroduceFieldController;
import oracle.jdevimpl.refactoring.oprs.introduce.IntroduceParameterController;
import oracle.jdevimpl.refactoring.oprs.introduce.IntroduceVariableController;
import oracle.jdevimpl.refactoring.oprs.makestatic.MakeStaticController;
import oracle.jdevimpl.refactoring.oprs.metsig.MetSigController;
import oracle.jdevimpl.refactoring.oprs.move.MoveController;
import oracle.jdevimpl.refactoring.oprs.movemember.extractsuperclass.ExtractSuperclassController;
import oracle.jdevimpl.refactoring.oprs.movemember.pullup.PullUpController;
import oracle.jdevimpl.refactoring.oprs.movemember.pushdown.PushDownController;
import oracle.jdevimpl.refactoring.oprs.rename.RenameController;
import oracle.jdevimpl.refactoring.oprs.replacectorwithmethod.ReplaceCtorWithMethodController;
import oracle.jdevimpl.refactoring.oprs.resbundle.ResourceController;
import oracle.jdevimpl.refactoring.oprs.safedelete.JavaSafeDeleteController;
import oracle.jdevimpl.refactoring.oprs.safedelete.SafeDeleteController;
import oracle.jdevimpl.refactoring.oprs.usersupertype.UseSupertypeController;
import oracle.jdevimpl.refactoring.search.UsageController;

/**
 * Acts both as the add-in entry point and as the listener for three context menus; INSTANCE holds
 * the object the IDE initialized.
 */
public class RefactorAddin implements Addin, ContextMenuListener {
  /**
   * Bit values used with getPreferenceFlag and setPreferenceFlag; PREF_SYNC_WITH_EDITOR is also
   * the value a fresh preferences object starts with.
   */
  public static final int PREF_SYNC_WITH_EDITOR = 1;
  public static final int PREF_SHOW_METHODS = 1;
  
  /**
   * Key under which getSettings reads the preference bits from the IDE settings and stores a new
   * value into the client setting.
   */
  public static final String REFACTORING_PREF_FLAGS = "REFACTORING_PREF_FLAGS";

  /**
   * Action category used for every refactoring action except Find Usages, which uses the IDE
   * search category.
   */
  private static final String REFACTORING_CATEGORY = RefactoringArb.getString(46);  
  
  /**
   * The action fields are static and filled only by createActions, so they stay null when the IDE
   * runs without a UI.
   */
  private static IdeAction _findUsagesAction;
  private static IdeAction _renameAction;
  private static IdeAction _moveAction;
  /**
   * Command ids for operations with no RefactoringManager constant are created in createActions
   * with Ide.findOrCreateCmdID and keep their initial value until then.
   */
  private static int INTRO_VARIABLE_CMD_ID;  
  private static IdeAction _introVariableAction;
  private static int INTRO_FIELD_CMD_ID;
  private static IdeAction _introFieldAction;
  private static int INTRO_CONST_CMD_ID;
  private static IdeAction _introConstAction;
  private static int INTRO_PARAM_CMD_ID;  
  private static IdeAction _introParamAction;
  private static IdeAction _extractIfaceAction;
  private static IdeAction _extractSuperclassAction;
  private static IdeAction _useSuperType;
  /**
   * Holds -1 until createActions assigns the command id; unlike most ids around it, this one is
   * per instance.
   */
  private int CONVERT_ANO_TO_INNER_CMD_ID = -1;
  private static IdeAction _convertAnonymousToInner;
  private static int EXTRACT_METHOD_CMD_ID = -1;
  private static IdeAction _extractMethod;
  private static IdeAction _duplicateClass;
  private static IdeAction _safeDelete;
  private static IdeAction _pullUpClass;
  private static IdeAction _pushDownClass;
  
  private static IdeAction _changeMethodAction;
  private static IdeAction _inlineAction;
  private static IdeAction _makeStaticAction;
  private static IdeAction _encapsulateAction;
  
  /**
   * Command id of the replace-constructor-with-method action, assigned in createActions.
   */
  private int REPLACE_CTOR_WITH_METHOD;
  private static IdeAction _replaceCtorWithMethod;
  
  /**
   * Assigned only when IS_INTRO_RESOURCE_ENABLED holds; otherwise this id and _resource keep their
   * defaults.
   */
  private static int RESOURCE_CMD_ID;  
  private static IdeAction _resource;

  private static final boolean HAS_CONVERT_TO_ENUM = false;
  private int CONVERT_TO_ENUM;
  private static IdeAction _convertToEnumAction;
  
  /**
   * Singleton set at the start of initialize; getInstance returns null before that.
   */
  private static RefactorAddin INSTANCE;

  /**
   * The main Refactor menu. createContextSubmenu copies its items, so createMenus must have built
   * it before any context submenu opens.
   */
  private JMenu _refactoringMenu;
  /**
   * Key under which the main Refactor menu is published with MenuManager.putJMenu, so it can be
   * fetched by id the way the Search menu is fetched in createMenus.
   */
  private static String REFACTOR_MENU_ID = "RefactorMenuId";
  /**
   * Maps an Integer command id to the WeightedController installed on that action;
   * addRefactoringController and removeRefactoringController find their target here.
   */
  private HashMap _weightedControllers = new HashMap();
  /**
   * For each action, the controllers registered through installWeightedController, the
   * two-argument addRefactoringController or addController, in registration order.
   */
  private Map<IdeAction, List<Controller>> _allRegisteredControllers = new HashMap<IdeAction, List<Controller>>();
  /**
   * Read once when the class loads. The Introduce Resource action and its menu item exist only if
   * the IDE was started with the -abracadabra argument.
   */
  private static final boolean IS_INTRO_RESOURCE_ENABLED = Ide.getIdeArgs().hasArg("-abracadabra");

  public static RefactorAddin getInstance() {
    return INSTANCE;  
  }
  
  /**
   * Order matters here. The singleton and RefManagerImpl are created first, then the
   * RefactoringManager command ids, which createActions passes to IdeAction.get. Without a UI only
   * those first steps run, so no actions, menus or weighted controllers exist.
   */
  public void initialize() { 
    INSTANCE = this;
    RefManagerImpl.createInstance();
    initializeRefactorManagerCommandIds();
    // Everything below needs the IDE window and is skipped when the IDE runs without a UI.
    if (Ide.getIdeArgs().getCreateUI()) {
      createActions();
      
      KeyStrokeContextRegistry keyStrokeContextRegistry = Ide.getKeyStrokeContextRegistry();
      
      // Keyboard shortcuts for the refactoring commands are read from this resource through the
      // add-in's own class loader, after the actions they target have been created.
      keyStrokeContextRegistry.addAcceleratorDefinitionFile(this.getClass().getClassLoader(), "oracle/jdevimpl/refactoring/accelerators.xml");

      createMenus();
      registerDragDropSupport();
      
      HighlightController.createInstance();
      
      // The same -abracadabra argument that enables Introduce Resource also turns on the HTML
      // export add-in, which is initialized here by hand.
      if (Ide.getIdeArgs().hasArg("-abracadabra")) {
        new ExportToHTMLAddin().initialize();
      }
    }
  }

  /**
   * Lets Java source nodes be dragged and registers a drop helper for folders, both through the
   * shared DragDropManager; the helper classes decide what a drag or drop does.
   */
  private void registerDragDropSupport() {
    DragDropManager dndMgr = DragDropManager.getInstance();
    
    JavaSourceNodeDragHelper dragHelper = new JavaSourceNodeDragHelper();
    dndMgr.registerDragHelperForType(
                                     dragHelper, 
                                     JavaSourceNodeDragHelper.DRAGGABLE_CLASS);
    
    FolderDropHelper folderDropTarget = new FolderDropHelper();
    dndMgr.registerDropHelperForInstance(
                                         folderDropTarget,
                                         FolderDropHelper.DROP_TARGET_CLASS);
  }
  
  /**
   * Builds every main-menu item first, then places them: Find Usages into the Search menu and the
   * rest into a new Refactor menu. Finally it hooks this object into the explorer, editor and
   * workspace navigator context menus. Nothing happens if the main window or menubar is absent,
   * which leaves _refactoringMenu null.
   */
  private void createMenus() {    
    IdeMainWindow mainWindow = Ide.getMainWindow();
    if (mainWindow != null) {
      Menubar menubar = Ide.getMenubar();
      if (menubar != null) {
        JMenuItem findUsagesMenu = 
            menubar.createMenuItem(_findUsagesAction, JDeveloperMenuConstants.WEIGHT_SEARCH_FIND_USAGES);
        // weight rises by 1.0 between groups, so the three groups of items get base values 1.0,
        // 2.0 and 3.0 passed to MenuConstants.increment.
        float weight = 1.0f;
        JMenuItem renameMenu = menubar.createMenuItem(_renameAction, 
                                                      MenuConstants.increment(weight));
        JMenuItem moveMenu = menubar.createMenuItem(_moveAction, 
                                                    MenuConstants.increment(weight));

        JMenuItem inlineMenu = menubar.createMenuItem(_inlineAction, 
                                                          MenuConstants.increment(weight));
        JMenuItem safeDeleteClassMenu = menubar.createMenuItem(_safeDelete, MenuConstants.increment(weight));



        weight += 1.0f;
        JMenuItem duplicateClassMenu = menubar.createMenuItem(_duplicateClass, 
                                                           MenuConstants.increment(weight));
        JMenuItem makeStaticMenu = menubar.createMenuItem(_makeStaticAction, 
                                                          MenuConstants.increment(weight));
        JMenuItem pullUp = 
            menubar.createMenuItem(_pullUpClass, MenuConstants.increment(weight));
        JMenuItem pullDown = 
            menubar.createMenuItem(_pushDownClass, MenuConstants.increment(weight));
        JMenuItem extractIfaceMenu = 
            menubar.createMenuItem(_extractIfaceAction,MenuConstants.increment(weight));
        JMenuItem extractSuperclassMenu = 
            menubar.createMenuItem(_extractSuperclassAction, MenuConstants.increment(weight));        
        JMenuItem useSuperType = 
            menubar.createMenuItem(_useSuperType, MenuConstants.increment(weight));
        JMenuItem convertAnoToInner = 
            menubar.createMenuItem(_convertAnonymousToInner, MenuConstants.increment(weight));
        JMenuItem changeMethod = 
            menubar.createMenuItem(_changeMethodAction,MenuConstants.increment(weight));
        

        weight += 1.0f;
        JMenuItem encapsulateMenu = menubar.createMenuItem(_encapsulateAction,MenuConstants.increment(weight));
        
        JMenuItem introFieldMenu = menubar.createMenuItem(_introFieldAction,
                                                          MenuConstants.increment(weight));
        JMenuItem introVariableMenu = menubar.createMenuItem(_introVariableAction,
                                                             MenuConstants.increment(weight));
        JMenuItem introParamMenu = menubar.createMenuItem(_introParamAction,
                                                          MenuConstants.increment(weight));
        JMenuItem introConstMenu = menubar.createMenuItem(_introConstAction,
                                                          MenuConstants.increment(weight));
        JMenuItem extractMethod = menubar.createMenuItem(_extractMethod, MenuConstants.increment(weight));
        JMenuItem replaceCtorWithMethod = menubar.createMenuItem(_replaceCtorWithMethod, MenuConstants.increment(weight));
        // Stays null unless Introduce Resource is enabled; the null check further down then skips
        // adding it.
        JMenuItem resource = null;
        if (IS_INTRO_RESOURCE_ENABLED) {
            resource = menubar.createMenuItem(_resource, MenuConstants.increment(weight));
        }                                                                      

        // Find Usages is not placed in the Refactor menu, so context submenus built from that menu
        // never list it; menuWillShow adds it to context menus separately.
        JMenu searchMenu = MenuManager.getJMenu("Search");
        menubar.add(findUsagesMenu, searchMenu, 
                           JDeveloperMenuConstants.SECTION_SEARCH_MULTI_FILE_FIND);        
        // Created with the Search menu's weight decremented, which sets its position relative to
        // Search in the menubar.
        _refactoringMenu = 
            menubar.createMenu(RefactoringArb.getString(1),
                               JDeveloperMenuConstants.decrement(JDeveloperMenuConstants.WEIGHT_SEARCH_MENU));
        MenuManager.putJMenu(REFACTOR_MENU_ID, _refactoringMenu);        
        
        // Reset to 1.0 and raised the same way as above, so each group gets its own section value
        // in the Refactor menu: 1.0 for rename through safe delete, 2.0 for duplicate through
        // change method, 3.0 for encapsulate through replace constructor and resource.
        weight = 1.0f;
        menubar.add(renameMenu, _refactoringMenu, weight);
        menubar.add(moveMenu, _refactoringMenu, weight);        
        menubar.add(inlineMenu, _refactoringMenu, weight);
        menubar.add(safeDeleteClassMenu, _refactoringMenu, weight);

        weight += 1.0f;        
        menubar.add(duplicateClassMenu, _refactoringMenu, weight);
        menubar.add(makeStaticMenu, _refactoringMenu, weight);        
        menubar.add(pullUp, _refactoringMenu, weight);
        menubar.add(pullDown, _refactoringMenu, weight);
        menubar.add(extractIfaceMenu, _refactoringMenu, weight);
        menubar.add(extractSuperclassMenu, _refactoringMenu, weight);        
        menubar.add(useSuperType, _refactoringMenu, weight);
        menubar.add(convertAnoToInner, _refactoringMenu, weight);
        menubar.add(changeMethod, _refactoringMenu, weight);        


        weight += 1.0f;
        menubar.add(encapsulateMenu,_refactoringMenu,weight);
        menubar.add(introFieldMenu, _refactoringMenu, weight);
        menubar.add(introVariableMenu, _refactoringMenu, weight);
        menubar.add(introParamMenu, _refactoringMenu, weight);
        menubar.add(introConstMenu, _refactoringMenu, weight);
        menubar.add(extractMethod, _refactoringMenu, weight);
        menubar.add(replaceCtorWithMethod, _refactoringMenu, weight);
        if (resource != null) {
            menubar.add(resource, _refactoringMenu, weight);
        }

        menubar.add(_refactoringMenu);
        // This one listener serves all three context menus; menuWillShow decides per context
        // whether to add anything.
        ExplorerManager explorerManager = ExplorerManager.getExplorerManager();
        ContextMenu contextMenu = explorerManager.getContextMenu();        
        contextMenu.addContextMenuListener(this);

        EditorManager editorManager = EditorManager.getEditorManager();
        ContextMenu contextMenu1 = editorManager.getContextMenu();
        contextMenu1.addContextMenuListener(this);
        
        NavigatorManager  workspaceNavigatorManager = NavigatorManager.getWorkspaceNavigatorManager();  
        ContextMenu contextMenu2 = workspaceNavigatorManager.getContextMenu();
        contextMenu2.addContextMenuListener(this);        
      }
    }
  }

  /**
   * Fills the shared command-id fields of RefactoringManager. It runs whether or not a UI is
   * created, and createActions reads these fields when building the matching actions.
   */
  private void initializeRefactorManagerCommandIds() {
        RefactoringManager.FIND_USAGES_CMD_ID = 
            Ide.findOrCreateCmdID("FIND_USAGES");
        RefactoringManager.RENAME_CMD_ID       = Ide.findOrCreateCmdID("RENAME");
        RefactoringManager.MOVE_CMD_ID       = Ide.findOrCreateCmdID("MOVE");
        RefactoringManager.EXTRACT_INTERFACE_CMD_ID = 
            Ide.findOrCreateCmdID("EXTRACT_INTERFACE");
        RefactoringManager.EXTRACT_SUPERCLASS_CMD_ID = 
            Ide.findOrCreateCmdID("EXTRACT_SUPERCLASS");  
        RefactoringManager.USE_SUPER_TYPE_CMD_ID = 
            Ide.findOrCreateCmdID("USE_SUPER_TYPE");  
        RefactoringManager.DUPLICATE_CLASS_CMD_ID = 
            Ide.findOrCreateCmdID("DUPLICATE_CLASS");           
        RefactoringManager.SAFE_DELETE_CMD_ID = 
            Ide.findOrCreateCmdID("SAFE_DELETE");  
        RefactoringManager.PULL_UP_CMD_ID = 
            Ide.findOrCreateCmdID("PULL_MEMBER_UP");
        RefactoringManager.PUSH_DOWN_CMD_ID = 
            Ide.findOrCreateCmdID("PUSH_MEMBER_DOWN");
        RefactoringManager.CHANGE_METHOD_CMD_ID = 
            Ide.findOrCreateCmdID("CHANGE_METHOD");
        RefactoringManager.INLINE_CMD_ID = 
            Ide.findOrCreateCmdID("INLINE");
        RefactoringManager.MAKE_STATIC_CMD_ID = 
            Ide.findOrCreateCmdID("MAKE_STATIC");
        RefactoringManager.ENCAPSULATE_CMD_ID = 
            Ide.findOrCreateCmdID("ENCAPSULATE_FIELDS");
  }                                    

  /**
   * Each block follows the same steps. It takes a localized label from RefactoringArb and splits
   * it into display text and mnemonic key code. It then gets the IdeAction for the command id with
   * no icon and binds the operation's controller through installWeightedController. Operations
   * without a RefactoringManager id first create their own id here.
   */
  private void createActions() {
    String resString = RefactoringArb.getString(3);
    String label = StringUtils.stripMnemonic(resString);
    int mnemonic = StringUtils.getMnemonicKeyCode(resString);
    Icon icon = null;
    // Find Usages is the only action here placed in the IDE search category instead of
    // REFACTORING_CATEGORY.
    _findUsagesAction = 
        IdeAction.get(RefactoringManager.FIND_USAGES_CMD_ID, null, 
                      label, IdeMainWindow.ACTION_CATEGORY_SEARCH, 
                      new Integer(mnemonic), icon, null, true);
    installWeightedController(_findUsagesAction, new UsageController());
        
    resString = RefactoringArb.getString(5);
    label = StringUtils.stripMnemonic(resString);
    mnemonic = StringUtils.getMnemonicKeyCode(resString);
    icon = null;
    _renameAction = 
        IdeAction.get(RefactoringManager.RENAME_CMD_ID, null, 
                      label, REFACTORING_CATEGORY, 
                      new Integer(mnemonic), icon, null, true);
    installWeightedController(_renameAction, new RenameController());

    resString = RefactoringArb.getString(4);
    label = StringUtils.stripMnemonic(resString);
    mnemonic = StringUtils.getMnemonicKeyCode(resString);
    icon = null;
    _moveAction = 
        IdeAction.get(RefactoringManager.MOVE_CMD_ID, null, 
                      label, REFACTORING_CATEGORY, 
                      new Integer(mnemonic), icon, null, true);
    installWeightedController(_moveAction, new MoveController());


    // This id and the other locally created ones are set only when a UI exists, because
    // createActions runs only then.
    INTRO_VARIABLE_CMD_ID = Ide.findOrCreateCmdID("INTRODUCE_VARIABLE");
    resString = 
            RefactoringArb.getString(7);
    label = StringUtils.stripMnemonic(resString);
    mnemonic = StringUtils.getMnemonicKeyCode(resString);
    icon = null;
    _introVariableAction = 
            IdeAction.get(INTRO_VARIABLE_CMD_ID, null, 
                          label, REFACTORING_CATEGORY, 
                          new Integer(mnemonic), icon, null, true);    
    installWeightedController(_introVariableAction, new IntroduceVariableController());
    
    INTRO_FIELD_CMD_ID = Ide.findOrCreateCmdID("INTRODUCE_FIELD");
    resString = 
            RefactoringArb.getString(8);
    label = StringUtils.stripMnemonic(resString);
    mnemonic = StringUtils.getMnemonicKeyCode(resString);
    icon = null;
    _introFieldAction = 
            IdeAction.get(INTRO_FIELD_CMD_ID, null, 
                          label, REFACTORING_CATEGORY, 
                          new Integer(mnemonic), icon, null, true);    
    // Introduce Field and Introduce Constant share one controller class and differ only by the
    // boolean passed to its constructor: false here and true below.
    installWeightedController(_introFieldAction, new IntroduceFieldController(false));

    INTRO_CONST_CMD_ID = Ide.findOrCreateCmdID("INTRODUCE_CONSTANT");
    resString = 
            RefactoringArb.getString(10);
    label = StringUtils.stripMnemonic(resString);
    mnemonic = StringUtils.getMnemonicKeyCode(resString);
    icon = null;
    _introConstAction = 
            IdeAction.get(INTRO_CONST_CMD_ID, null, 
                          label, REFACTORING_CATEGORY, 
                          new Integer(mnemonic), icon, null, true);    
    installWeightedController(_introConstAction, new IntroduceFieldController(true));    

    INTRO_PARAM_CMD_ID = Ide.findOrCreateCmdID("INTRODUCE_PARAMETER");
    resString = 
            RefactoringArb.getString(9);
    label = StringUtils.stripMnemonic(resString);
    mnemonic = StringUtils.getMnemonicKeyCode(resString);
    icon = null;
    _introParamAction = 
            IdeAction.get(INTRO_PARAM_CMD_ID, null, 
                          label, REFACTORING_CATEGORY, 
                          new Integer(mnemonic), icon, null, true);    
    installWeightedController(_introParamAction, new IntroduceParameterController());

    // Only with the -abracadabra argument. The label is a fixed English string rather than a
    // RefactoringArb resource, with the ampersand marking the mnemonic letter.
    if (IS_INTRO_RESOURCE_ENABLED) {
        RESOURCE_CMD_ID = Ide.findOrCreateCmdID("INTRODUCE_RESOURCE");
        resString = "Introduce &Resource...";
        label = StringUtils.stripMnemonic(resString);
        mnemonic = StringUtils.getMnemonicKeyCode(resString);
        icon = null;
        _resource = 
                IdeAction.get(RESOURCE_CMD_ID, null, 
                              label, REFACTORING_CATEGORY, 
                              new Integer(mnemonic), null, null, true);    
        installWeightedController(_resource, new ResourceController());
    }       

    resString = RefactoringArb.getString(11);
    label = StringUtils.stripMnemonic(resString);
    mnemonic = StringUtils.getMnemonicKeyCode(resString);
    icon = null;
    _extractIfaceAction = 
        IdeAction.get(RefactoringManager.EXTRACT_INTERFACE_CMD_ID, null, 
                      label, REFACTORING_CATEGORY, 
                      new Integer(mnemonic), icon, null, true);
    installWeightedController(_extractIfaceAction, new ExtractInterfaceController());

    resString = RefactoringArb.getString(12);
    label = StringUtils.stripMnemonic(resString);
    mnemonic = StringUtils.getMnemonicKeyCode(resString);
    icon = null;
    _extractSuperclassAction = 
        IdeAction.get(RefactoringManager.EXTRACT_SUPERCLASS_CMD_ID, null, 
                      label, REFACTORING_CATEGORY, 
                      new Integer(mnemonic), icon, null, true);
    installWeightedController(_extractSuperclassAction, new ExtractSuperclassController());
    
    resString = 
            RefactoringArb.getString(13);
    label = StringUtils.stripMnemonic(resString);
    mnemonic = StringUtils.getMnemonicKeyCode(resString);
    icon = null;
    _useSuperType = 
        IdeAction.get(RefactoringManager.USE_SUPER_TYPE_CMD_ID, null, 
                      label, REFACTORING_CATEGORY, 
                      new Integer(mnemonic), icon, null, true);
    installWeightedController(_useSuperType, new UseSupertypeController());    
    
    // Assigned to an instance field, unlike the static ids set in this method.
    CONVERT_ANO_TO_INNER_CMD_ID = Ide.findOrCreateCmdID("CONVERT_ANO_TO_INNER");
    resString = 
            RefactoringArb.getString(173);
    label = StringUtils.stripMnemonic(resString);
    mnemonic = StringUtils.getMnemonicKeyCode(resString);
    icon = null;
    _convertAnonymousToInner = 
            IdeAction.get(CONVERT_ANO_TO_INNER_CMD_ID, null, 
                          label, REFACTORING_CATEGORY, 
                          new Integer(mnemonic), icon, null, true);                                  
    installWeightedController(_convertAnonymousToInner, new ConvertAnonymousToInnerController());        
    
    EXTRACT_METHOD_CMD_ID = Ide.findOrCreateCmdID("EXTRACT_METHOD");
    resString = 
            RefactoringArb.getString(14);
    label = StringUtils.stripMnemonic(resString);
    mnemonic = StringUtils.getMnemonicKeyCode(resString);
    icon = null;
    _extractMethod = 
            IdeAction.get(EXTRACT_METHOD_CMD_ID, null, 
                          label, REFACTORING_CATEGORY, 
                          new Integer(mnemonic), icon, null, true);                                  
    installWeightedController(_extractMethod, new ExtractMethodController());            

    resString = RefactoringArb.getString(15);
    label = StringUtils.stripMnemonic(resString);
    mnemonic = StringUtils.getMnemonicKeyCode(resString);
    icon = null;
    _duplicateClass = 
            IdeAction.get(RefactoringManager.DUPLICATE_CLASS_CMD_ID, null, 
                          label, REFACTORING_CATEGORY, 
                          new Integer(mnemonic), icon, null, true);                                  
    installWeightedController(_duplicateClass, new DuplicateClassController()); 

    resString = RefactoringArb.getString(6);
    label = StringUtils.stripMnemonic(resString);
    mnemonic = StringUtils.getMnemonicKeyCode(resString);
    icon = null;
    _safeDelete = IdeAction.get(RefactoringManager.SAFE_DELETE_CMD_ID, null, 
                                label, REFACTORING_CATEGORY, 
                                new Integer(mnemonic), icon, null, true);
    // Safe delete gets two controllers: SafeDeleteController at weight 0.75 here, and
    // JavaSafeDeleteController at 0.65 through addRefactoringController. The second call needs the
    // weighted controller installed by this line, and getControllersByIdeAction(_safeDelete) then
    // returns both, in that order.
    installWeightedController(_safeDelete, new SafeDeleteController());
    addRefactoringController(RefactoringManager.SAFE_DELETE_CMD_ID, 
                             new JavaSafeDeleteController());
    resString = RefactoringArb.getString(16);
    label = StringUtils.stripMnemonic(resString);
    mnemonic = StringUtils.getMnemonicKeyCode(resString);
    icon = null;
    _pullUpClass = IdeAction.get(RefactoringManager.PULL_UP_CMD_ID, null, 
                                 label, REFACTORING_CATEGORY, 
                                 new Integer(mnemonic), icon, null, true);
    installWeightedController(_pullUpClass, new PullUpController());

    resString = RefactoringArb.getString(17);
    label = StringUtils.stripMnemonic(resString);
    mnemonic = StringUtils.getMnemonicKeyCode(resString);
    icon = null;
    _pushDownClass = IdeAction.get(RefactoringManager.PUSH_DOWN_CMD_ID, null, 
                                   label, REFACTORING_CATEGORY, 
                                   new Integer(mnemonic), icon, null, true);
    installWeightedController(_pushDownClass, new PushDownController());    

    resString = RefactoringArb.getString(174);
    label = StringUtils.stripMnemonic(resString);
    mnemonic = StringUtils.getMnemonicKeyCode(resString);
    icon = null;
    _changeMethodAction = IdeAction.get(RefactoringManager.CHANGE_METHOD_CMD_ID,
                                        null, 
                                        label, REFACTORING_CATEGORY, 
                                        new Integer(mnemonic), icon, null, true);
    installWeightedController(_changeMethodAction, new MetSigController());        

    resString = RefactoringArb.getString(175);
    label = StringUtils.stripMnemonic(resString);
    mnemonic = StringUtils.getMnemonicKeyCode(resString);
    icon = null;
    _inlineAction = IdeAction.get(RefactoringManager.INLINE_CMD_ID,
                                        null, 
                                        label, REFACTORING_CATEGORY, 
                                        new Integer(mnemonic), icon, null, true);
    installWeightedController(_inlineAction, new InlineController());    

    resString = RefactoringArb.getString(176);
    label = StringUtils.stripMnemonic(resString);
    mnemonic = StringUtils.getMnemonicKeyCode(resString);
    icon = null;
    _makeStaticAction = IdeAction.get(RefactoringManager.MAKE_STATIC_CMD_ID,
                                      null, 
                                      label, REFACTORING_CATEGORY, 
                                      new Integer(mnemonic), icon, null, true);
    installWeightedController(_makeStaticAction, new MakeStaticController());    

    resString = RefactoringArb.getString(177);
    label = StringUtils.stripMnemonic(resString);
    mnemonic = StringUtils.getMnemonicKeyCode(resString);
    icon = null;
    _encapsulateAction = IdeAction.get(RefactoringManager.ENCAPSULATE_CMD_ID,
                                       null, 
                                       label, REFACTORING_CATEGORY, 
                                       new Integer(mnemonic), icon, null, true);
    installWeightedController(_encapsulateAction, new EncapsulateController());    

    REPLACE_CTOR_WITH_METHOD = Ide.findOrCreateCmdID("REPLACE_CTOR_WITH_METHOD");
    resString = 
            RefactoringArb.getString(178);
    label = StringUtils.stripMnemonic(resString);
    mnemonic = StringUtils.getMnemonicKeyCode(resString);
    icon = null;
    _replaceCtorWithMethod = 
            IdeAction.get(REPLACE_CTOR_WITH_METHOD, null, 
                          label, REFACTORING_CATEGORY, 
                          new Integer(mnemonic), icon, null, true);                                    
    installWeightedController(_replaceCtorWithMethod, new ReplaceCtorWithMethodController());                
  }
  
  /**
   * Wraps the operation controller in a WeightedController whose fallback is the no-op controller
   * and attaches it to the action. The wrapper is recorded by command id so controllers can be
   * added to it later, and the controller is noted in _allRegisteredControllers.
   */
  private void installWeightedController(IdeAction ideAction, 
                                         Controller controller) {
    WeightedController weightedController = 
      new WeightedController(null, WeightedController.NOOP_CONTROLLER);
    
    // The refactoring controller takes precedence over the active view controller.
    weightedController.addController(controller, 0.75);
    // The active view's own controller still takes part at weight 0.5, below the 0.65 used for
    // controllers added later and the 0.75 of the main one.
    weightedController.addController(WeightedController.USE_ACTIVE_VIEW_CONTROLLER, 
                                       0.5);
    
    ideAction.addController(weightedController);
    int commandId = ideAction.getCommandId();
    _weightedControllers.put(new Integer(commandId), weightedController);
    addToRegisteredControllers(ideAction, controller);
  }
  
  /**
   * Adds another controller to an installed action at a weight chosen by the caller. The command
   * id must have gone through installWeightedController; otherwise the lookup gives null and the
   * call throws NullPointerException. This overload does not record the controller in
   * _allRegisteredControllers.
   */
  void addRefactoringController(int commandId, Controller controller, double weight) {
    WeightedController weightedController = 
      (WeightedController)_weightedControllers.get(new Integer(commandId));
    weightedController.addController(controller, weight);
  }
  
  /**
   * Works like the overload above with a fixed weight of 0.65, which ranks the added controller
   * between the main controller at 0.75 and the active view controller at 0.5. It also records the
   * controller under the action that IdeAction.get returns for the id.
   */
  void addRefactoringController(int commandId, Controller controller) {
    WeightedController weightedController = 
      (WeightedController)_weightedControllers.get(new Integer(commandId));
    double weight = 0.65;
    weightedController.addController(controller, weight);
    addToRegisteredControllers(IdeAction.get(commandId), controller);    
  }

  /**
   * Takes the controller out of the action's weighted controller only; the list returned by
   * getControllersByIdeAction keeps it. The command id must already be installed, just as for
   * adding.
   */
  void removeRefactoringController(int commandId, Controller controller) {
    WeightedController weightedController = 
      (WeightedController)_weightedControllers.get(new Integer(commandId));
    weightedController.removeController(controller);
  }

  /**
   * Entry point for all three context menus hooked in createMenus; it forwards the view taken from
   * the popup's context.
   */
  public void menuWillShow(ContextMenu popup) {    
    Context context = popup.getContext();
    View view = context.getView();
    menuWillShow(popup, view);
  }

  /**
   * Decides from the view's context whether to add Find Usages and the Refactor submenu. A
   * JavaSourceNode context gets both, and an ImageNode context gets only the submenu. Otherwise
   * the submenu appears for a single selected RelativeDirectoryContextFolder, or for two or more
   * selected elements that are all JavaSourceNode. For example, two Java files selected give the
   * submenu. A Java file plus a folder, one Java file under a non-Java context node, or a null
   * selection give nothing.
   */
  private void menuWillShow(final ContextMenu popup, View view) {
    final Context context = view.getContext();
    boolean addMenu = false;
    boolean addFindUsages = false;    
    Node node = context.getNode();
    if (node instanceof JavaSourceNode) {
      addMenu = true;      
      addFindUsages = true;
    } else if ( node instanceof ImageNode) {
        // The ImageNodes are added so as to enable 
        // those who extend ImageNode as well.
        addMenu = true;
    } else {
      Element[] selection = context.getSelection();
      
      if (selection != null) {
          if (selection.length == 1) {
              Element element = selection[0];
              if (element instanceof RelativeDirectoryContextFolder) {
                  addMenu = true;
              }
          }
          // Reached only when the single-folder check did not match; any one non-Java element in
          // the selection turns the flag back off.
          if(!addMenu  && selection.length > 1) {
              addMenu = true;
              for (int i=0;i<selection.length;i++) {
                  Element element = selection[i];
                  if(!(element instanceof JavaSourceNode)) {
                      addMenu = false;
                  } 
              }
          }
      }
    }
    if (addFindUsages) {
      JMenuItem usagesMenu = popup.createMenuItem(_findUsagesAction);
      float userMenuSection = MenuConstants.SECTION_SEARCH_CTXT_MENU;
      popup.add(usagesMenu, userMenuSection);
    }
    if (addMenu) {
      // Editor views and other views use different context-menu sections for the submenu.
      float menuSection = 
          view instanceof CodeEditor ? 
          CodeMenuConstants.SECTION_SOURCE_CTXT_MENU : 
          CodeMenuConstants.SECTION_SOURCE_CTXT_MENU_NON_EDITOR;

      String resString = RefactoringArb.getString(1);
      String menuLabel = StringUtils.stripMnemonic(resString);
      int mnemonicKeyCode = StringUtils.getMnemonicKeyCode(resString);
      // Created empty with weight Float.MAX_VALUE; the listener below fills it using the context
      // captured above.
      final JMenu refactoringMenu = popup.createSubMenu(menuLabel, new Integer(mnemonicKeyCode), Float.MAX_VALUE);
      
      refactoringMenu.addMenuListener(new MenuListener() {
          public void menuSelected(MenuEvent e) {
              // The submenu is filled lazily the first time it is selected.
              if (refactoringMenu.getMenuComponentCount() == 0) {
                  createContextSubmenu(context, refactoringMenu);
              }
          }

          public void menuCanceled(MenuEvent e) {

          }

          public void menuDeselected(MenuEvent e) {
              
          }
      });
      
      popup.add(refactoringMenu, menuSection);
    }
  }

  /**
   * Builds the submenu by walking the main Refactor menu. Each action is updated against the given
   * context, and only enabled ones are copied in. A copy keeps the weight read from the item's
   * menu-weight client property, or Float.MAX_VALUE when that is absent. If nothing is enabled,
   * one disabled item with the RefactoringArb string 18 is added, so the submenu always ends up
   * with at least one entry.
   */
  private void createContextSubmenu(Context context, JMenu menu) {
    Menubar menubar = Ide.getMenubar();
    // Reads _refactoringMenu, which only createMenus sets; separators and other components that
    // are not JMenuItem are skipped.
    int count = _refactoringMenu.getMenuComponentCount();
    for (int i=0; i < count; i++) {
      Component menuComponent = _refactoringMenu.getMenuComponent(i);
      if (menuComponent instanceof JMenuItem) {
        JMenuItem menuItem = (JMenuItem)menuComponent;
        // Every JMenuItem this class put in the main Refactor menu was created from an IdeAction,
        // which is what this cast relies on.
        IdeAction action = (IdeAction)menuItem.getAction();      
        // Updating first makes isEnabled reflect this context rather than whatever context the
        // action last saw.
        action.updateAction(context);
        if (action.isEnabled()) {
          Float clientProperty = (Float)menuItem.getClientProperty("menu-weight");
          float menuWeight = (clientProperty == null ? Float.MAX_VALUE : clientProperty.floatValue());
          JMenuItem newMenuItem = menubar.createMenuItem(action, menuWeight);
          menu.add(newMenuItem);
        }
      }
    }
    if (menu.getItemCount() == 0) {
      JMenuItem menuItem = new JMenuItem();
      ResourceUtils.resButton(menuItem, RefactoringArb.getString(18));
      menuItem.setEnabled(false);
      menu.add(menuItem);
    }
  }

  /**
   * Nothing is kept between popups; menuWillShow creates a fresh submenu each time a context menu
   * shows.
   */
  public void menuWillHide(ContextMenu popup) {

  }

  /**
   * Never claims the default action; the result is always false.
   */
  public boolean handleDefaultAction(Context context) {
    return false;  
  }
  
  /**
   * Returns the stored preference bits, creating them on first use with the value
   * PREF_SYNC_WITH_EDITOR and storing them in the oracle.jdeveloper client setting under
   * REFACTORING_PREF_FLAGS. Callers change the returned object in place.
   */
  private CopyableInteger getSettings() {
    IdeSettings settings = Ide.getSettings();
    CopyableInteger data = 
      (CopyableInteger)settings.getData(REFACTORING_PREF_FLAGS);
    if(data == null) {
      data = new CopyableInteger();
      data.setValue(PREF_SYNC_WITH_EDITOR);
      ClientSetting cs = ClientSetting.findOrCreate("oracle.jdeveloper");
      cs.putData(REFACTORING_PREF_FLAGS, data);
    }
    return data;
  }
  
  /**
   * Reports whether the given bit is set in the stored value; the first call creates the default
   * value through getSettings.
   */
  public boolean getPreferenceFlag(int flag) {
    CopyableInteger copyableInteger = getSettings();
    return copyableInteger.isBitSet(flag);
  }

  /**
   * Changes the bit on the stored object itself and never puts it again, so later
   * getPreferenceFlag calls see the change through the same object.
   */
  public void setPreferenceFlag(int flag, boolean value) {
    CopyableInteger copyableInteger = getSettings();        
    copyableInteger.setBit(flag, value);
  }

  /**
   * Returns the list held in the map itself, not a copy, so changes a caller makes show up here;
   * an action with nothing registered gives null.
   */
  public List<Controller> getControllersByIdeAction(IdeAction action) {
      return _allRegisteredControllers.get(action);
  }

  /**
   * Creates the list on the first registration for an action; a controller registered twice
   * appears twice.
   */
  private void addToRegisteredControllers(IdeAction ideAction, 
                                          Controller controller) {
      List<Controller> controllers = _allRegisteredControllers.get(ideAction);
      if (controllers == null) {
          controllers = new ArrayList<Controller>();
          controllers.add(controller);
          _allRegisteredControllers.put(ideAction, controllers);
      } else {
          controllers.add(controller);
      }
  }
  
  /**
   * Looks the action up by id and, when it exists, adds the controller directly onto the action
   * rather than into its WeightedController, then records it. An unknown id is ignored without
   * error.
   */
  public void addController(int actionID, Controller controller) {
      IdeAction action = IdeAction.find(actionID);
      if (action != null) {
          action.addController(controller);
          addToRegisteredControllers(action, controller);
      }
  }   
  
}
