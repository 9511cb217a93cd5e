package oracle.jdevimpl.refactoring.preview;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeCellRenderer;

import oracle.bali.share.nls.StringUtils;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.IdeConstants;
import oracle.ide.controller.IdeAction;
import oracle.ide.controls.Toolbar;
import oracle.ide.log.LogManager;
import oracle.ide.log.LogOwner;
import oracle.ide.log.LogPage;
import oracle.ide.view.View;
import oracle.javatools.icons.OracleIcons;
import oracle.jdeveloper.refactoring.model.DeterminateProgressIndicator;
import oracle.jdeveloper.refactoring.model.SearchResultListener;
import oracle.jdeveloper.refactoring.model.SearchResults;
import oracle.jdeveloper.refactoring.model.SearchResultsPerHandler;
import oracle.jdeveloper.refactoring.model.UsageModel;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.model.SearchOperationImpl;
import oracle.jdevimpl.refactoring.preview.model.UsageNode;

/**
 * An extension of UsagesLogPage that shows refactoring usages collected in a 
 * background thread.  This adds the following:
 * <ul>
 * <li>a progress indicator showing the progress of the search</li>
 * <li>a Stop button on the toolbar.  Stopping the search marks it as
 * cancelled by the user so that further searching is discontinued.</li>
 * </ul>
 */
public class BackgroundUsagesLogPage extends UsagesLogPage
                                     implements DeterminateProgressIndicator,
                                                SearchResultListener
{
  /**
   * The STOP_SEARCH_CMD_ID specifies the IdeActionId of the "Stop" Button
   * on the toolbar
   */
  public static int STOP_SEARCH_CMD_ID;
  /**
   * Guards createActions so the Stop command id and its IdeAction are registered only once for the
   * class, however many pages build a toolbar.
   */
  private static boolean _actionsCreated;

  // In addition to the fields used in the superclass, we add fields to
  // allow an abort, to indicate when the background thread is running
  // and to hold the progress bar.
  private boolean _cancelled;
  private boolean _running;
  private volatile int _searchId;
  private JProgressBar _progressBar;
  private String _progressText;

  // Listeners notified when the search is cancelled.
  private ArrayList<ActionListener> _listeners = new ArrayList<ActionListener>(1);

  /**
   * The show method is called by the search code when the user
   * requests to see the usage results.  If a usages tab already exists
   * we'll just repopulate it with the new results.  Otherwise
   * we create a whole new tab.
   * <p>
   * If the useNewTab parameter is set, this method will always create
   * a new view.
   * @param useNewTab If true, a new log page will be created
   */
  public static void showUsages(SearchOperationImpl usageSource, boolean useNewTab)
  {
    // setUsageSource must come before doSearch, which casts the source to SearchOperationImpl and
    // registers this page on its search results.
    BackgroundUsagesLogPage logPage = findUsablePage(useNewTab);
    logPage.setUsageSource(usageSource);
    logPage.showPage();
    logPage.doSearch();
  }

  /**
   * The show method is called by the search code when the user
   * requests to see the usage results.  If a usages tab already exists
   * we'll just repopulate it with the new results.  Otherwise
   * we create a whole new tab.
   * <p>
   * If the useNewTab parameter is set, this method will always create
   * a new view.
   * <p>
   * As nodes become built in the usage model, listeners registered here
   * will be notified of the event. 
   * 
   * @see oracle.jdevimpl.refactoring.preview.UsagesLogPage#onUsagesTreeBuilt(oracle.jdevimpl.refactoring.preview.model.UsageNode, javax.swing.tree.TreeCellRenderer)
   */
  public static BackgroundUsagesLogPage showUsages(
    oracle.jdevimpl.refactoring.model.SearchOperationImpl usageSource,
    boolean useNewTab, UsageTreeBuildingListener listener)
  {
    BackgroundUsagesLogPage logPage = findUsablePage(useNewTab);
    logPage.setUsageSource(usageSource);
    logPage.showPage();
    // The listener is added before the search starts so it sees every built node and the
    // completion call. addIfAbsent makes registering the same listener twice harmless.
    logPage.addUsageTreeBuildingListener(listener);
    logPage.doSearch();
    return logPage;
  }


  /**
   * Never returns null. With useNewTab false, the selected page is preferred, then the first
   * reusable page in getPages order. Otherwise, or if none qualifies, a new page is created.
   */
  private static BackgroundUsagesLogPage findUsablePage(boolean useNewTab)
  {
    // If not asked, we look for an existing page we can reuse         
    if (!useNewTab)
    {
      LogManager logManager = LogManager.getLogManager();
      
      // Check the active page first,
      LogPage page = logManager.getSelectedPage();
      if (isReusablePage(page))
      {
        return (BackgroundUsagesLogPage )page;
      }

      // if not try the other pages.
      LogPage[] pages = logManager.getPages();
      for (int i = 0; i < pages.length; i++)
      {
        LogPage candidatePage = pages[i];
        
        // Look for the first non-locked page
        if (isReusablePage(candidatePage))
        {
          return (BackgroundUsagesLogPage )candidatePage;
        }
      }
    }
    
    // if we haven't found a page yet or we chose to force a new
    // page then create a new tab
    return new BackgroundUsagesLogPage();
  }

  /**
   * The exact class comparison means subclasses of this page are never reused. A page qualifies
   * only while it is unlocked and has no live search.
   */
  private static boolean isReusablePage(LogPage logPage)
  {
    // If its not one of ours we can't reuse it
    if (logPage.getClass() == BackgroundUsagesLogPage.class)
    {
      BackgroundUsagesLogPage usagesLogPage =
        (BackgroundUsagesLogPage )logPage;

      // Look for the first non-locked page that is not running.
      if (!usagesLogPage.isLocked() && !usagesLogPage.isRunning())
      {
        return true;
      }
    }
    
    return false;
  }

  /**
   * A cancelled search counts as not running even before its thread ends, so a stopped page can be
   * reused or searched again straight away.
   */
  public boolean isRunning()
  {
    return (_running && (!_cancelled));
  }

  /**
   * Overridden createToolbar method creates the toolbar for this
   * class.
   */
  protected Toolbar createToolbar()
  {
    // createActions must run before addStopButton, which looks up STOP_SEARCH_CMD_ID. Until then
    // that id still holds its default of 0.
    createActions();
    Toolbar toolbar = new Toolbar();
    addStopButton(toolbar);
    addRefreshButton(toolbar);
    addShowMatchButton(toolbar);
    addLockPageButton(toolbar);
    addShowMethodsButton(toolbar);
    addProgressBar(toolbar);
    return toolbar;
  }

  public void setOwner( LogOwner owner )
  {
    // Losing the owner is treated as a cancellation, and listeners are told before the superclass
    // detaches the page.
    if (owner == null)
    {
      _cancelled = true;
      fireActionListeners();
    }
    super.setOwner( owner );
  }

  /**
   * Creates the Stop button on the toolbar.
   */
  protected final void addStopButton(Toolbar toolbar)
  {
    toolbar.add(getAction(STOP_SEARCH_CMD_ID));
  }

  /**
   * Creates the progress bar.
   */
  protected final void addProgressBar(Toolbar toolbar)
  {
    _progressBar = new JProgressBar();
    _progressBar.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3), 
            BorderFactory.createLineBorder(IdeConstants.COLOR_IDE_LINES)));
    // The bar starts indeterminate over 0 to 100 and becomes determinate on the first setProgress
    // call.
    _progressBar.setIndeterminate(true);
    _progressBar.setMinimum(0);
    _progressBar.setMaximum(100);
    _progressBar.setStringPainted(true);
    toolbar.add(_progressBar);
  }

  /**
   * This is an implementation of the DeterminateProgressIndicator interface.
   */
  public void setProgressStepText(final String text)
  {
    // The search thread calls this, so the bar is changed on the event thread.
    SwingUtilities.invokeLater(new Runnable() {
    public void run() {
    // Null or blank step text falls back to the last text given to setProgressText. For example, a
    // step of "  " shows the overall text again.
    if (text != null && text.trim().length() > 0)
      _progressBar.setString(text);
    else
    {
      _progressBar.setString(_progressText);
    }}});
  }

  /**
   * This is an implementation of the DeterminateProgressIndicator interface.
   */
  public void setProgressText(final String text)
  {
    SwingUtilities.invokeLater(new Runnable() {
    public void run() {
    _progressText = text;
    _progressBar.setString(text);}});
  }

  /**
   * This is an implementation of the DeterminateProgressIndicator interface.
   */
  public void setProgress(final int progress)
  {
    // The switch to a determinate bar and the value are both set on the event thread.
    SwingUtilities.invokeLater(new Runnable() {
    public void run() {
    _progressBar.setIndeterminate(false);
    _progressBar.setValue(progress);}});
  }

  public void addActionListener(ActionListener listener)
  {
    _listeners.add(listener);
  }

  public void removeActionListener(ActionListener listener)
  {
    _listeners.remove(listener);
  }

  public boolean isUserCancelled()
  {
    return _cancelled;
  }

  public boolean handleEvent(IdeAction action, Context context)
  {
    int commandId = action.getCommandId();
    if (commandId == STOP_SEARCH_CMD_ID)
      whenStop();
    else
      return super.handleEvent(action, context);
    return true;
  }

  /**
   * Update the actions to enable/disable them depending on the search state.
   */
  public boolean update(IdeAction action, Context context)
  {
    int commandId = action.getCommandId();
    // Stop is enabled only while a search runs and is not cancelled. Refresh is enabled only
    // when no live search runs and canSearch() agrees. Show Methods stays disabled for any running
    // search, even a cancelled one.
    if (commandId == STOP_SEARCH_CMD_ID)
      action.setEnabled(_running && !_cancelled);
    else if (commandId == REFRESH_CMD_ID)
      action.setEnabled(!_running || _cancelled ? canSearch() : false);
    else if (commandId == SHOW_METHODS_CMD_ID)
      action.setEnabled(!_running);
    else
        return super.update(action, context);
    
    return true;
  }

  /**
   * Called when the user hits the stop button.
   */
  protected void whenStop()
  {
    // Sets both the page flag, which makes isRunning false at once, and the source's
    // user-cancelled flag read by the search. The progress bar is hidden now rather than when the
    // thread ends.
    _cancelled = true;
    _progressBar.setVisible(false);
    SearchOperationImpl usageSource = (SearchOperationImpl)getUsageSource();
    usageSource.setUserCancelled(true);
    fireActionListeners();
  }

  /**
   * Called when the user hits the refresh button.  We redo the search
   * run the search in a background thread.
   */
  protected void whenRefresh()
  {
    doSearch();
  }


  public void resultsAdded(final SearchResults results,
                           final SearchResultsPerHandler added)
  {

    // This is called from the search thread, so the model update is moved to the event thread.
    // Batches with no usage entries are skipped.
    SwingUtilities.invokeLater(new Runnable() {

      public void run() {
        if (!added.getUsageModel().getUsageEntries().isEmpty())
        {
          updateUsageModel(results.getUsageModel(), added.getUsageModel());
          requestShow(false);
        }
      }
    });
  }
    
  /**
   * Run the usage search in the background, but otherwise do this
   * in the same manner that would be done in the showUsages method.
   */
  private void doSearch()
  {
    // Setup a fresh usage model
    setUsageModel(new UsageModel());
    
    final SearchOperationImpl usageSource = 
                                     (SearchOperationImpl)getUsageSource();
    // Registered before the thread starts so that no result batch is missed. A refresh also comes
    // through here, which is why the usage model is replaced first.
    usageSource.getSearchResults().addSearchResultListener(this);
    // reset cancellation flag
    usageSource.setUserCancelled(false);
    final int searchId = ++_searchId;
    // doSearch runs on the event thread, so the bar is reset here, before the search can report
    // progress.
    _progressBar.setIndeterminate(true);
    _progressBar.setString(RefactoringArb.getString(47));
    // Run the search in a separate thread
    Runnable r = new Runnable()
    {
      public void run()
      {
        // Clears an earlier Stop so that a refresh after cancelling runs normally.
        _cancelled = false;
        _running = true;
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            View.updateToolbarActions(getToolbar());
            _progressBar.setVisible(true);
          }
        });

        // _running is cleared even if the search throws. The toolbar refresh and the completion
        // callback below run only after a normal return.
        try
        {
          usageSource.doSearch(BackgroundUsagesLogPage.this);
          usageSource.getSearchResults().removeSearchResultListener(BackgroundUsagesLogPage.this);
        }
        finally
        {
          if (searchId == _searchId)
            _running = false;
        }
        
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            if (searchId != _searchId)
              return;
            View.updateToolbarActions(getToolbar());
            _progressBar.setVisible(false);
            fireUsageTreeListenersComplete();
          }
        });
      }
    };
    // Each call starts a new thread. The thread name is not translated.
    Thread t = new Thread(r, "Find Usages"); // NOI18N
    t.start();
  }

  /**
   * Notifies the registered action listeners that the search was cancelled.
   * A copy of the listener list is used so listeners may remove themselves.
   */
  private void fireActionListeners()
  {
    ArrayList<ActionListener> localListeners = (ArrayList<ActionListener>)_listeners.clone();
    for (ActionListener listener : localListeners)
    {
      listener.actionPerformed(new ActionEvent(this, 1001, "canceled"));
    }
  }
  
  /**
   * Create the actions for this page.  Note that we
   * add a Stop action in addition to the actions used in the superclass
   */
  private static void createActions()
  {
    if (!_actionsCreated)
    {
      String stopLabel = RefactoringArb.getString(29);
      STOP_SEARCH_CMD_ID =  Ide.findOrCreateCmdID("REFACTORING_PREVIEW.STOP");
      // The label's mnemonic is stripped for display and passed separately as a key code.
      IdeAction.get(STOP_SEARCH_CMD_ID, null, StringUtils.stripMnemonic(stopLabel),
        null, new Integer(StringUtils.getMnemonicKeyCode(stopLabel))
        , OracleIcons.getIcon("terminate.png"), null, true);
      _actionsCreated = true;
    }
  }

  /**
   * The list is copy-on-write because listeners may be added from the caller's thread while the
   * event thread iterates it. Each loop sees a snapshot.
   */
  private CopyOnWriteArrayList<UsageTreeBuildingListener>
        _usageTreeListeners = new CopyOnWriteArrayList<UsageTreeBuildingListener>();
  
  @Override
  protected void onUsagesTreeBuilt(UsageNode usageNode, TreeCellRenderer tcr)
  {
    fireUsageTreeListenersNodeBuilt(usageNode, tcr);
  }
  
  public boolean addUsageTreeBuildingListener(UsageTreeBuildingListener listener)
  {
    return _usageTreeListeners.addIfAbsent(listener);
  }
  
  public boolean removeUsageTreeBuildingListener(UsageTreeBuildingListener listener)
  {
    return _usageTreeListeners.remove(listener);
  }
  
  private void fireUsageTreeListenersNodeBuilt(UsageNode node, TreeCellRenderer tcr)
  {
    for (UsageTreeBuildingListener listener : _usageTreeListeners)
    {
      listener.usageNodeBuilt(node, tcr);
    }
  }

  private void fireUsageTreeListenersComplete()
  {
    for (UsageTreeBuildingListener listener : _usageTreeListeners)
    {
      listener.usageSearchComplete();
    }
  }

  
    
  /**
   * Listeners interested in UsageTree changes
   */
  public static interface UsageTreeBuildingListener {
   public void usageNodeBuilt(UsageNode node, TreeCellRenderer tcr);
   public void usageSearchComplete();
   }
}
