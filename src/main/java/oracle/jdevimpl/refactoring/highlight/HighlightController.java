/*
 * Wires a code-highlighting feature into the IDE editor. One instance, built by createInstance,
 * looks up or creates a highlight style and adds three Search-menu actions: highlight, cancel, and
 * toggle sticky mode. It also registers itself as a code-editor plugin factory and as a navigable
 * highlighter with the find navigator. handleEvent runs actions and update sets their enabled
 * state; both reach the editor through whenHighlight and whenHighlightAnyMode, where doit=false
 * only tests whether highlighting is possible. Sticky mode is shared state that is saved in
 * preferences, pushed to plugins registered through add, and disables the plain Highlight and
 * Cancel actions while on.
 */
package oracle.jdevimpl.refactoring.highlight;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import oracle.bali.share.nls.StringUtils;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.IdeMainWindow;
import oracle.ide.ceditor.CodeEditor;
import oracle.ide.ceditor.EditorPluginsFactory;
import oracle.ide.ceditor.find.FindNavigator;
import oracle.ide.ceditor.find.FindableEditor;
import oracle.ide.ceditor.find.NavigableHighlighter;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.controller.MenuManager;
import oracle.ide.controller.Menubar;
import oracle.ide.view.View;
import oracle.javatools.editor.BasicEditorPane;
import oracle.javatools.editor.EditorProperties;
import oracle.javatools.editor.FileOverviewMargin;
import oracle.javatools.editor.highlight.HighlightRegistry;
import oracle.javatools.editor.highlight.HighlightStyle;
import oracle.jdeveloper.JDeveloperMenuConstants;
import oracle.jdeveloper.resource.RefactoringArb;

/**
 * Highlight utility class
 */
public final class HighlightController implements EditorPluginsFactory,
                                                  Controller,
                                                  NavigableHighlighter {

  /**
   * Highlight style
   */
  private HighlightStyle _highlightStyle;


  /**
   * Actions
   */
  private static final int CANCEL_HIGHLIGHT_CMD_ID =
    Ide.findOrCreateCmdID("CancelHighlightingCommand");
  /**
   * Compared against IdeAction.getCommandId() in handleEvent and update to route the Highlight
   * action.
   */
  static final int HIGHLIGHT_CMD_ID = Ide.findOrCreateCmdID("Highlight.HIGHLIGHT_CMD_ID");
  private static final int _highlightModeCmdId =
    Ide.findOrCreateCmdID("Highlight.HIGHLIGHT_MODE_CMD_ID");

  /**
   * Singleton
   */
  private static HighlightController INSTANCE;

  /**
   * Plugins registered through add. whenStickyMode walks this list to push each new sticky state.
   * Entries leave only through remove, and ArrayList allows the same plugin to be added twice.
   */
  private ArrayList<HighlightPlugin> _installedPlugins =
    new ArrayList<HighlightPlugin>();
  /**
   * Category key under which the constructor sets the overview-margin mark color to the highlight
   * style.
   */
  static final String MARK_CATEGORY = "!codehighlight";
  /**
   * Kept in registration order, and the constructor adds a JavaHighlighter first. Duplicates are
   * allowed, and unregisterHighlighter drops only the first equal entry.
   */
  private ArrayList<LanguageHighlighter> _languageHighlighters =
    new ArrayList<LanguageHighlighter>();
  /**
   * Set from preferences in createActions and flipped only by whenStickyMode.
   */
  private boolean _stickyMode;
  /**
   * The same name is used for the registry lookup and for creation, so a later controller finds
   * the style made by an earlier one.
   */
  private static final String codeHighlightName = "code-highlight";

  /**
   * Reuses a "code-highlight" style already in the registry and creates one only when none exists.
   * The style must be set before FileOverviewMargin.setMarkColor passes it to the overview margin.
   */
  private HighlightController() {
    EditorProperties properties = EditorProperties.getProperties();

    HighlightRegistry highlightRegistry = properties.getHighlightRegistry();
    _highlightStyle = highlightRegistry.lookupStyle(codeHighlightName);
    if (_highlightStyle == null)
      _highlightStyle =
          CodeEditor.createHighlightStyle(codeHighlightName, RefactoringArb.getString(2),
                                          75, Color.BLACK, Color.YELLOW);

    FileOverviewMargin.setMarkColor(MARK_CATEGORY, _highlightStyle);

    createActions();
    registerHighlighter(new JavaHighlighter());
    // From here on the find navigator calls hasHighlights, clearHighlights and
    // getHighlightAfter/Before on this instance.
    FindNavigator.getFindNavigator().registerNavigableHighlighter(this);
  }

  public void registerHighlighter(LanguageHighlighter languageHighlighter) {
    _languageHighlighters.add(languageHighlighter);
  }

  public void unregisterHighlighter(LanguageHighlighter languageHighlighter) {
    _languageHighlighters.remove(languageHighlighter);
  }

  /**
   * Collections.unmodifiableList returns a read-only view of the live list, so later register and
   * unregister calls show through it.
   */
  public List<LanguageHighlighter> getLanguageHighlighters() {
    return Collections.unmodifiableList(_languageHighlighters);
  }

  /**
   * Each call replaces INSTANCE with a new controller, which builds the actions and registers with
   * CodeEditor and the find navigator again. getInstance returns null until the first call.
   */
  public static void createInstance() {
    INSTANCE = new HighlightController();
    CodeEditor.registerFactory(INSTANCE);
  }

  private void createActions() {
  //Hightlight
    String highlightName = RefactoringArb.getString(19);
    // The localized label may carry a mnemonic marker. It is stripped for the display text, and
    // its key code is passed to the action separately.
    String highlightNameNoMnemonic = StringUtils.stripMnemonic(highlightName);
    int highlightMnemonic = StringUtils.getMnemonicKeyCode(highlightName);
    IdeAction actionHighlight = IdeAction.get(HIGHLIGHT_CMD_ID,
                                     null,
                                     highlightNameNoMnemonic,
                                     IdeMainWindow.ACTION_CATEGORY_SEARCH,
                                     Integer.valueOf(highlightMnemonic),
                                     RefactoringArb.getInstance(),
                                     20,
                                     null,
                                     true);
    actionHighlight.addController(this);

  //Cancel Hightlighting
    String cancelHighlightName = RefactoringArb.getString(23);
    String cancelHighlightNameNoMnemonic = StringUtils.stripMnemonic(cancelHighlightName);
    int cancelHighlightMnemonic = StringUtils.getMnemonicKeyCode(cancelHighlightName);
    IdeAction cancelHighlightAction = IdeAction.get(CANCEL_HIGHLIGHT_CMD_ID,
                                     null,
                                     cancelHighlightNameNoMnemonic,
                                     IdeMainWindow.ACTION_CATEGORY_SEARCH,
                                     Integer.valueOf(cancelHighlightMnemonic),
                                     RefactoringArb.getInstance(),
                                     24,
                                     null,
                                     false);
    cancelHighlightAction.addController(this);

  //Toggle Highlight Mode
    String highlightModeName = RefactoringArb.getString(22);
    String highlightModeNameNoMnemonic = StringUtils.stripMnemonic(highlightModeName);
    int highlightModeMnemonic = StringUtils.getMnemonicKeyCode(highlightModeName);
    IdeAction actionToggleHighlightMode = IdeAction.get(_highlightModeCmdId,
                                     null,
                                     highlightModeNameNoMnemonic,
                                     IdeMainWindow.ACTION_CATEGORY_SEARCH,
                                     Integer.valueOf(highlightModeMnemonic),
                                     null,
                                     null,
                                     true);
    actionToggleHighlightMode.addController(this);
    actionToggleHighlightMode.putValue("Check", true);
    HighlightPreferences prefs = HighlightPreferences.getInstance();
    // Sticky mode starts from the saved preference, so the check state of
    // actionToggleHighlightMode matches it.
    _stickyMode = prefs.isEnabled();
    actionToggleHighlightMode.setState(_stickyMode);

  //Create menu
    Menubar menubar = Ide.getMenubar();

    if (menubar != null) {
      float weight = JDeveloperMenuConstants.WEIGHT_SEARCH_REPLACE;
      JMenu searchMenu = MenuManager.getJMenu("Search");

      // Each item's weight is 0.001 above the previous one, starting from WEIGHT_SEARCH_REPLACE.
      // With base w this gives w+0.001, w+0.002 and w+0.003, so the items sort as Highlight,
      // Cancel, Toggle.
      weight += 0.001f;
      JMenuItem highlightJMenuItem = menubar.createMenuItem(actionHighlight, weight);
      menubar.add(highlightJMenuItem, searchMenu, 1F);

      weight += 0.001f;
      JMenuItem cancelHighlightingJMenuItem = menubar.createMenuItem(cancelHighlightAction, weight);
      menubar.add(cancelHighlightingJMenuItem, searchMenu, 1F);

      weight += 0.001f;
      JMenuItem toggleHighlightModeJMenuItem = menubar.createMenuItem(actionToggleHighlightMode, weight);
      menubar.add(toggleHighlightModeJMenuItem, searchMenu, 1F);
    }
  }

  public static HighlightController getInstance() {
    return INSTANCE;
  }

  /**
   * Returns a fresh list holding one new HighlightPlugin on every call, whatever the context.
   */
  public List createPlugins(Context ideContext) {
    ArrayList<HighlightPlugin> ret =
      new ArrayList<HighlightPlugin>(1); // create plugins on demand

    ret.add(new HighlightPlugin());
    return ret;
  }

  public HighlightStyle getHighlightStyle() {
    return _highlightStyle;
  }

  /**
   * Returns true for the three command ids this controller created and false for any other
   * command.
   */
  public boolean handleEvent(IdeAction ideAction, Context ideContext) {
    final int cmdId = ideAction.getCommandId();

    if (cmdId == HIGHLIGHT_CMD_ID) {
      whenHighlight(ideContext,true);
      return true;
    } else if (cmdId == _highlightModeCmdId) {
      whenStickyMode(ideContext);
      return true;
    } else if (cmdId == CANCEL_HIGHLIGHT_CMD_ID) {
      // The pane is null when the view is not a FindableEditor. It is passed to clearHighlights as
      // is, and search highlight mode is switched off either way.
      FindNavigator findNavigator = FindNavigator.getFindNavigator();
      BasicEditorPane basicEditorPane = getBasicEditorPane(ideContext);
      findNavigator.clearHighlights(basicEditorPane);
      findNavigator.setSearchHighlightMode(false);
      return true;
    }

    return false;
  }

  /**
   * Flips sticky mode, saves it, and pushes it to every installed plugin. Turning it on highlights
   * at once through whenHighlightAnyMode, which skips the sticky check in whenHighlight. Turning
   * it off leaves existing highlights in place.
   */
  private void whenStickyMode(Context context) {
    _stickyMode = !_stickyMode;

    HighlightPreferences prefs = HighlightPreferences.getInstance();
    prefs.setEnabled(_stickyMode);
    for (HighlightPlugin plugin : _installedPlugins) {
      plugin.setStickyMode(_stickyMode);
    }
    if (_stickyMode)
      whenHighlightAnyMode(context,true);
  }

  /**
   * Highlight is enabled only when sticky mode is off and the focused pane has a plugin. Toggle is
   * enabled whenever such a plugin exists, and its check state always mirrors _stickyMode.
   */
  public boolean update(IdeAction ideAction, Context ideContext) {
    final int cmdId = ideAction.getCommandId();
    //TODO: eliminate duplicate code

    if (cmdId == HIGHLIGHT_CMD_ID) {
      boolean highlight = whenHighlight(ideContext,false);
      ideAction.setEnabled(highlight);
      return true;
    } else if (cmdId == CANCEL_HIGHLIGHT_CMD_ID) {
      BasicEditorPane basicEditorPane = getBasicEditorPane(ideContext);
      boolean hasHighlights = false;
      if(basicEditorPane!=null) {
        try {
          hasHighlights = FindNavigator.getFindNavigator().hasHighlights(basicEditorPane);
        } catch(NullPointerException e) {
          hasHighlights = false;
        }
      }
      // For example, sticky mode on with highlights present gives true && false, so Cancel stays
      // disabled until sticky mode is turned off.
      ideAction.setEnabled(hasHighlights && !_stickyMode);
      return true;
    } else if (cmdId == _highlightModeCmdId) {
      ideAction.setEnabled(whenHighlightAnyMode(ideContext,false));
      ideAction.setState(_stickyMode);
      return true;
    }

    return false;
  }

  /**
   * Returns null when the context is null or its view is not a FindableEditor. Otherwise it
   * returns the focused pane, which may itself be null.
   */
  private static BasicEditorPane getBasicEditorPane(Context ideContext) {

    BasicEditorPane ret = null;
    if (ideContext != null) {
      View view = ideContext.getView();
      if (view instanceof FindableEditor) {
        FindableEditor findableEditor = (FindableEditor)view;
        ret = findableEditor.getFocusedEditorPane();
      }
    }
    return ret;
  }

  /**
   * In sticky mode this returns false without touching the editor, so the plain Highlight action
   * does nothing and shows as disabled.
   */
  private boolean whenHighlight(Context context, boolean doit) {
    boolean ret = false;

    if(!_stickyMode) {
      ret = whenHighlightAnyMode(context,doit);
    }
    return ret;
  }

  /**
   * Returns true only when the context has a project, the view is a FindableEditor, a pane is
   * focused and that pane has a HighlightPlugin. For example, a view with no project gives false.
   * The context must be non-null because getProject is called on it directly.
   */
  private boolean whenHighlightAnyMode(Context context, boolean doit) {
    boolean ret = false;

    if(context.getProject()!=null) {
      View view = context.getView();
      if (view instanceof oracle.ide.ceditor.find.FindableEditor) {
        FindableEditor findableEditor = (FindableEditor)view;
        BasicEditorPane basicEditorPane =
          findableEditor.getFocusedEditorPane();
        if (basicEditorPane != null) {
          HighlightPlugin highlightPlugin =
            HighlightPlugin.getHighlightPlugin(basicEditorPane);
          if (highlightPlugin != null) {
            // With doit=false this only reports whether highlighting is possible, which lets
            // update share the same checks without side effects.
            if(doit) {
              highlightPlugin.whenHighlight(context);
              FindNavigator.getFindNavigator().setSearchHighlightMode(true);
            }
            ret = true;
          }
        }
      }
    }
    return ret;
  }

  /**
   * A plugin added while sticky mode is on is switched to sticky. When sticky mode is off it keeps
   * its own setting and is not set to false.
   */
  public void add(HighlightPlugin highlightPlugin) {
    if(_stickyMode)
      highlightPlugin.setStickyMode(true);
    _installedPlugins.add(highlightPlugin);
  }

  public void remove(HighlightPlugin highlightPlugin) {
    _installedPlugins.remove(highlightPlugin);
  }

  /**
   * Each NavigableHighlighter callback looks up the plugin attached to the pane. If there is none,
   * it returns false or does nothing.
   */
  public boolean hasHighlights(BasicEditorPane basicEditorPane) {
    boolean ret = false;
    HighlightPlugin highlightPlugin = HighlightPlugin.getHighlightPlugin(basicEditorPane);
    if(highlightPlugin!=null && highlightPlugin.hasHighlights())
      ret = true;
    return ret;
  }

  public void clearHighlights(BasicEditorPane basicEditorPane) {
    HighlightPlugin highlightPlugin = HighlightPlugin.getHighlightPlugin(basicEditorPane);
    if(highlightPlugin != null)
      highlightPlugin.clearHighlights();
  }

  /**
   * The plugin fills resultRegion. This returns true only when a plugin exists and reports a
   * highlight after searchStart.
   */
  public boolean getHighlightAfter(BasicEditorPane basicEditorPane, int searchStart, int[] resultRegion) {
    boolean ret = false;
    HighlightPlugin highlightPlugin = HighlightPlugin.getHighlightPlugin(basicEditorPane);
    if(highlightPlugin!=null && highlightPlugin.getHighlightAfter(searchStart,resultRegion))
      ret = true;
    return ret;
  }

  public boolean getHighlightBefore(BasicEditorPane basicEditorPane, int searchStart, int[] resultRegion) {
    boolean ret = false;
    HighlightPlugin highlightPlugin = HighlightPlugin.getHighlightPlugin(basicEditorPane);
    if(highlightPlugin!=null && highlightPlugin.getHighlightBefore(searchStart,resultRegion))
      ret = true;
    return ret;
  }
}
