/*
 * Drives one find-usages or refactoring run over the projects that the registered URL handlers
 * select. doSearch(ProgressIndicator) fires a before-refactor event, collects projects from every
 * handler and, unless messages were recorded, walks each project. Under that project's index lock
 * each handler chooses URLs, and a URL already claimed by an earlier handler is dropped; then each
 * handler's findUsages builds a usage model that is added to _searchResults. Keyword queries read
 * currentProject and the hint file or package, so during the loop they use the index of the
 * project being searched. doRefactoring then makes affected files writable and applies every
 * handler's changes inside one command transaction, aborting it if any handler refuses.
 */
package oracle.jdevimpl.refactoring.model;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import oracle.bali.ewt.dialog.JEWTDialog;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.CommandProcessor;
import oracle.ide.index.Index;
import oracle.ide.index.IndexManager;
import oracle.ide.index.LockFailedException;
import oracle.ide.index.QueryCriteria;
import oracle.ide.index.keyword.KeywordCriteria;
import oracle.ide.index.task.BackgroundTask;
import oracle.ide.model.ContentSet;
import oracle.ide.model.Node;
import oracle.ide.model.Project;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.ide.net.URLPath;
import oracle.ide.performance.PerformanceLogger;
import oracle.ideimpl.controller.CommandExecutionTracker;
import oracle.jdeveloper.refactoring.events.RefactoringEvent;
import oracle.jdeveloper.refactoring.model.AbstractSearchCriteria;
import oracle.jdeveloper.refactoring.model.DeterminateProgressIndicator;
import oracle.jdeveloper.refactoring.model.ProgressIndicator;
import oracle.jdeveloper.refactoring.model.SearchCriteria;
import oracle.jdeveloper.refactoring.model.SearchResults;
import oracle.jdeveloper.refactoring.model.SearchResultsPerHandler;
import oracle.jdeveloper.refactoring.model.URLHandler;
import oracle.jdeveloper.refactoring.model.URLRefactoringHandler;
import oracle.jdeveloper.refactoring.model.UsageModel;
import oracle.jdeveloper.refactoring.util.MakeWritableHelper;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdeveloper.usage.UsageArb;
import oracle.jdevimpl.refactoring.RefManagerImpl;
import oracle.jdevimpl.refactoring.handlers.TextURLHandler;
import oracle.jdevimpl.refactoring.preview.PreviewLogPage;
import oracle.jdevimpl.refactoring.preview.UsageSource;
import oracle.jdevimpl.refactoring.util.AbortedOperationException;

/**
 * Implementation of the SearchOperation interface.
 * This is the main class and the control of a refactoring or search operation.
 */
public class SearchOperationImpl
  extends BasicOperation
  implements UsageSource
{
  public SearchOperationImpl(Context context, SearchCriteria criteria)
  {
    super(context, criteria);
  }

  /**
   * The list is created on first use. If any message exists when findAffectedProjects returns, the
   * per-project search is skipped, and all messages are shown afterwards in one modal dialog.
   */
  public void addMessage(String message)
  {
    if (_messages == null)
    {
      _messages = new ArrayList(2);
    }

    _messages.add(message);
  }

  @Override
  public boolean canSearch()
  {
    // Searching is allowed only when criteria exist and report themselves valid.
    boolean ret = false;
    SearchCriteria criteria = getCriteria();
    if ((criteria != null) && criteria.isValid())
    {
      ret = true;
    }

    return ret;
  }

  @Override
  public boolean doSearch()
  {
    // True when the run left at least one handler result in _searchResults.
    return !search().isEmtpy();
  }

  /**
   * Starts the search with a progress dialog and returns the search results.
   */
  public SearchResults search()
  {
    // The returned object is the same _searchResults instance that is reused across runs, read
    // after start returns.
    SearchProgress searchProgress = new SearchProgress(this);
    searchProgress.start();
    return getSearchResults();
  }

  /**
   * Runs the search.
   * @param searchProgress to show the progress.
   */
  public void doSearch(ProgressIndicator searchProgress)
  {
    // notify refactoring manager
    RefManagerImpl refManager = RefManagerImpl.getImplInstance();
    // Fired before any project is searched, so listeners see the operation before it has results.
    RefactoringEvent event = new RefactoringEvent(RefactoringEvent.REF_BEFORE_REFACTOR, this);
    refManager.fireRefEvent(event);

    PerformanceLogger.get().startTiming("SearchOperationImpl.doSearch");

    try
    {
      // find relevant projects
      Project[] projects = findAffectedProjects(searchProgress);
      // if no messages are available
      if (_messages == null)
      {
        // Projects are stored only on this path; when messages exist, _projects keeps whatever
        // value it had before.
        setProjects(projects);
        // search all projects
        searchResults(searchProgress);
      }
    }
    finally
    {
      // Timing is stopped in finally, so it is closed even if a handler throws.
      PerformanceLogger.get().stopTiming("SearchOperationImpl.doSearch", "Find Usages");
    }

    // Outside the try, so an exception from the search skips the message dialog.
    showMessages();
  }

  public SearchResults getSearchResults()
  {
    return _searchResults;
  }

  @Override
  public UsageModel getUsageModel()
  {
    return _searchResults.getUsageModel();
  }

  private void showMessages()
  {
    if ((_messages != null) && !_messages.isEmpty())
    {
      StringBuffer stringBuffer = new StringBuffer();
      // Each message is followed by a newline; the read-only area is 20 rows by 80 columns, with
      // scroll bars for longer text.
      for (int i = 0; i < _messages.size(); i++)
      {
        String text = (String) _messages.get(i);
        stringBuffer.append(text);
        stringBuffer.append("\n");
      }

      JTextArea textArea = new JTextArea(stringBuffer.toString(), 20, 80);
      textArea.setEditable(false);
      JScrollPane scrollPane = new JScrollPane(textArea);
      JEWTDialog dialog = new JEWTDialog(Ide.getMainWindow(),
                                         RefactoringArb.getString(359),
                                         1);
      dialog.setContent(scrollPane);
      dialog.runDialog();
    }
  }

  /**
   * Returns the projects which should be searched for a usage of an element.
   */
  private Project[] findAffectedProjects(ProgressIndicator progressIndicator)
  {
    RefManagerImpl refManager = RefManagerImpl.getImplInstance();
    // A set, so a project returned by several handlers is searched once; the array order follows
    // the hash set, not handler order.
    Collection<Project> allProjects = new HashSet<Project>();
    for (Iterator urlHandlersIterator = refManager.getRegisteredUrlHandlers();
         urlHandlersIterator.hasNext(); )
    {
      URLHandler urlHandler = (URLHandler) urlHandlersIterator.next();
      long start = System.nanoTime();
      Project[] includedProjects =
        urlHandler.getIncludedProjects(this, progressIndicator);

      long time = System.nanoTime() - start;
      PerformanceLogger.get().
      log("URLHandler.getIncludedProjects", urlHandler.getClass().getName(),
          time);
      // A null array from a handler is skipped, and null entries are logged and dropped.
      if (includedProjects != null)
      {
        for (Project project : includedProjects)
        {
          if (project == null)
          {
            getLogger().warning("null project returned by " +
                                urlHandler.getClass().getName());
          }
          else
          {
            allProjects.add(project);
          }
        }
      }
    }

    return allProjects.toArray(new Project[allProjects.size()]);
  }

  /** The real work starts here.
   * @param searchProgress
   */
  private void searchResults(ProgressIndicator searchProgress)
  {
    // Results from a previous run are cleared first.
    _searchResults.clear();
    RefManagerImpl refManager = RefManagerImpl.getImplInstance();

    Project[] projects = getProjects();
    // Shared across all projects, so a URL claimed in one project is not searched again in a later
    // one.
    HashSet handledUrls = new HashSet();

    IndexManager indexManager = IndexManager.getIndexManager();

    for (int i = 0; (i < projects.length) && !isUserCancelled(); i++)
    {
      // Set before the handlers run so keyword queries hit this project's index.
      Project project_i = currentProject = projects[i];
      ArrayList<SearchResultsPerHandler> projectResults =
        new ArrayList<SearchResultsPerHandler>();
      HashSet<URL> projectUrls = new HashSet<URL>();
      String projectName = project_i.getShortLabel();
      String message =
        MessageFormat.format(RefactoringArb.getString(360),
                             projectName);
      searchProgress.setProgressText(message);
      searchProgress.setProgressStepText("  ");

      // Each project gets an equal slice of 0 to 100; with 3 projects, i = 1 covers 33 to 66.
      final int progressStart = (i * 100) / projects.length;
      final int progressEnd = ((i + 1) * 100) / projects.length;

      // progress at the start of this project
      if (searchProgress instanceof DeterminateProgressIndicator)
      {
        DeterminateProgressIndicator dpi =
          (DeterminateProgressIndicator) searchProgress;
        dpi.setProgress(progressStart);
      }

      Index index = indexManager.getIndex(project_i);
      try
      {
        // The lock is held only while URLs are chosen. Unlock sits in the inner finally and
        // release in the outer one, so the index is released even when locking fails.
        index.lock();
        try
        {
          for (Iterator urlHandlersIterator = refManager.getRegisteredUrlHandlers();
               urlHandlersIterator.hasNext() && !isUserCancelled(); )
          {
            URLHandler urlHandler = (URLHandler) urlHandlersIterator.next();
            try
            {
              long start = System.nanoTime();
              HashSet urls = urlHandler.chooseURLs(this, project_i,
                                                   searchProgress);

              long time = System.nanoTime() - start;
              PerformanceLogger.get().log("URLHandler.chooseURLs",
                                          urlHandler.getClass().getName(), time);
              if (urls != null)
              {
                // some simple conflict detection.
                // TextURLHandler can be ignored.
                if (!(urlHandler instanceof TextURLHandler))
                {
                  for (Iterator iterator = urls.iterator();
                       iterator.hasNext(); )
                  {
                    URL url = (URL) iterator.next();
                    if (handledUrls.contains(url))
                    {
                      // _searchResults holds only results added by earlier projects, so a match
                      // here names the handler that kept the URL then; a warning is logged only
                      // when the two class names differ.
                      SearchResultsPerHandler[] results =
                        _searchResults.getResults();
                      for (int j = 0; j < results.length; j++)
                      {
                        SearchResultsPerHandler result = results[j];
                        URL[] urls_j = result.getUrls();
                        for (int k = 0; k < urls_j.length; k++)
                        {
                          URL url_k = urls_j[k];
                          if (url.equals(url_k))
                          {
                            String platformPathName =
                              URLFileSystem.getPlatformPathName(url);
                            String handler_1 =
                              result.getHandler().getClass().
                              getName();
                            String handler_2 =
                              urlHandler.getClass().getName();
                            if (!handler_1.equals(handler_2))
                            {
                              getLogger().warning("URLHandler conflict for " +
                                                  platformPathName +
                                                  "\n  will be handled by     "
                                                  + handler_1 +
                                                  "\n  will not be handled by " +
                                                  handler_2);
                            }
                          }
                        }
                      }
                    }
                  }
                }

                // The first handler in registration order to claim a URL keeps it. If handler A
                // chose {x, y} and B chose {y, z}, B is left with {z}.
                urls.removeAll(handledUrls);
                if (!urls.isEmpty())
                {
                  // A handler result is made only when it has at least one new URL, so every
                  // stored result has a non-empty URL array.
                  SearchResultsPerHandler handlerResults =
                    new SearchResultsPerHandler(urlHandler, project_i,
                                                (URL[]) urls.toArray(new URL[urls.size()]));
                  projectResults.add(handlerResults);
                  handledUrls.addAll(urls);
                  projectUrls.addAll(urls);
                }
              }
            }
            catch (Exception ex)
            {
              // A failing handler is logged and the loop moves on to the next handler.
              getLogger().log(Level.SEVERE,
                              "Exception in URLHandler " + urlHandler.getClass().
                              getName(), ex);
            }
          }
        }
        finally
        {
          index.unlock();
        }
      }
      catch (InterruptedException ie)
      {
        // do nothing
      }
      catch (LockFailedException lfe)
      {
        getLogger().log(Level.SEVERE,
                        "Unable to search index for " + project_i.getShortLabel(),
                        lfe);
      }
      finally
      {
        index.release();
      }

      // Slot 0 counts URLs still to be handled in this project; slot 1 counts those left for the
      // current handler. Arrays let the anonymous indicator below change them.
      final int[] handledUrlsCount = new int[]{ projectUrls.size(), 0 };
      if (!projectResults.isEmpty())
      {
        // Assigning a usage model to each of search result
        searchProgress.setProgressText(UsageArb.getString(2));
      }

      for (SearchResultsPerHandler result : projectResults)
      {
        if (isUserCancelled())
        {
          break;
        }

        URLHandler urlHandler = result.getHandler();
        URL[] urls = result.getUrls();

        // Removes the previous handler's unreported URLs. With 10 URLs and handler A owning 4 but
        // reporting 3 steps, the counts become 7 and 1; for B they start at 6 and B's length.
        handledUrlsCount[0] -= handledUrlsCount[1];
        handledUrlsCount[1] = urls.length;

        // Wraps the real indicator: the handler's own step text is ignored and replaced by a
        // remaining-URL count, which is also mapped onto this project's progress slice.
        ProgressIndicator tmpSearchProgress =
          new ProgressIndicator() {
          @Override
          public void setProgressStepText(String text)
          {
            // modify text
            int remaining = handledUrlsCount[0];
            if (handledUrlsCount[1] > 0)
            {
              handledUrlsCount[0]--;
              handledUrlsCount[1]--;
            }

            // remaining was read before the decrement, so the first step shows the full count.
            String step = UsageArb.format(1, remaining);

            searchProgress.setProgressStepText(step);
            // progress within this project

            if (searchProgress instanceof DeterminateProgressIndicator)
            {
              DeterminateProgressIndicator dpi =
                (DeterminateProgressIndicator) searchProgress;
              int totalUrls = projectUrls.size();
              int x = totalUrls - remaining;
              // With a slice of 33 to 66, 10 URLs and 5 remaining, x = 5 and progress = 33 + 5 *
              // 33 / 10 = 49. totalUrls is at least 1 here because projectResults is not empty.
              int progress =
                progressStart + x * (progressEnd - progressStart) / totalUrls;
              dpi.setProgress(progress);
            }
          }

          @Override
          public void setProgressText(String text)
          {
            searchProgress.setProgressText(text);
          }

          @Override
          public void addActionListener(ActionListener listener)
          {
            searchProgress.addActionListener(listener);
          }

          @Override
          public void removeActionListener(ActionListener listener)
          {
            searchProgress.removeActionListener(listener);
          }

          @Override
          public boolean isUserCancelled()
          {
            return searchProgress.isUserCancelled();
          }


        };

        // here we search the text or src hits
        long start = System.nanoTime();
        UsageModel usageModel =
          urlHandler.findUsages(this, project_i, urls, tmpSearchProgress);
        long time = System.nanoTime() - start;
        PerformanceLogger.get().log("URLHandler.findUsages",
                                    urlHandler.getClass().getName(), time);
        // A handler returning null gets an empty model, so every stored result has a model.
        if (usageModel == null)
        {
          usageModel = new UsageModel();
        }
        else
        {
          usageModel.sort();
        }

        result.setUsageModel(usageModel);
        // After a cancel the result keeps its model but is not added.
        if (!isUserCancelled())
        {
          _searchResults.add(result);
        }
      }

      if (searchProgress instanceof DeterminateProgressIndicator)
      {
        DeterminateProgressIndicator dpi =
          (DeterminateProgressIndicator) searchProgress;
        // Moves the bar to the end of this project's slice even if some handlers were skipped.
        dpi.setProgress(progressEnd);
      }

    }

    // Both events carry the same results and are fired only when the run was not cancelled.
    if (!isUserCancelled())
    {
      RefactoringEvent event =
        new RefactoringEvent(RefactoringEvent.REF_NODES_POPULATED, this,
                             _searchResults);
      // notify refactoring manager
      refManager.fireRefEvent(event);
      // notify refactoring manager
      event =
        new RefactoringEvent(RefactoringEvent.REF_USAGES_POPULATED, this, _searchResults);
      refManager.fireRefEvent(event);
    }
  }

  /**
   * Real refactoring work will be done here.
   */
  @Override
  public final boolean doRefactoring()
  {
    boolean ret = false;
    // A cancelled operation changes nothing and returns false.
    if (!isUserCancelled())
    {
      String shortTitle = getShortTitle();

      // The tracker is started and ended around the whole attempt, including the writability
      // check.
      CommandExecutionTracker.commandExecutionTracker().start(shortTitle);
      try
      {
        // make recorded URLs writeable
        if (prepareFiles(_searchResults))
        {
          CommandProcessor commandProcessor =
            CommandProcessor.getInstance();
          // All handler changes share one transaction, so an abort or any exception reverses the
          // changes of every handler. The cache is cleared in either case.
          commandProcessor.beginTrans(shortTitle);
          try
          {
            applyResults();
            commandProcessor.endTrans();
            ret = true;
          }
          // all refactoring will be aborted
          catch (AbortedOperationException e)
          {
            // reverse all changes in the case of an abort
            commandProcessor.abortTrans();
          }
          catch (Exception e)
          {
            commandProcessor.abortTrans();
            getLogger().log(Level.SEVERE,
                            "Exception while refactoring", e);
          }
          finally
          {
            // clear internal cache.
            clear();
          }
        }
      }
      finally
      {
        CommandExecutionTracker.commandExecutionTracker().end();
      }
    }

    return ret;
  }

  /**
   * Controls the refactoring of all URL handlers which are still in the search
   * results.
   */
  protected void applyResults() throws Exception
  {
    // Handlers run in result order, and each must be a URLRefactoringHandler. The first handler
    // that returns false stops the rest and triggers the abort.
    SearchResultsPerHandler[] allResults = _searchResults.getResults();
    for (int i = 0; i < allResults.length; i++)
    {
      SearchResultsPerHandler handlerResults = allResults[i];
      URLRefactoringHandler handler =
        (URLRefactoringHandler) handlerResults.getHandler();
      UsageModel usageModel = handlerResults.getUsageModel();
      Project project = handlerResults.getProject();

      // here the real refactoring work will be done.
      if (!handler.doChanges(this, usageModel, project))
      {
        throw new AbortedOperationException();
      }
    }
  }

  /**
   * Make the changed nodes writable
   */
  private boolean prepareFiles(SearchResults searchResults)
  {
    // A set, so a node reported by several handlers is made writable once.
    Collection<URL> affectedUrls = new HashSet<URL>();
    SearchResultsPerHandler[] allResults = searchResults.getResults();
    for (int i = 0; i < allResults.length; i++)
    {
      SearchResultsPerHandler handlerResults = allResults[i];
      URLRefactoringHandler handler =
        (URLRefactoringHandler) handlerResults.getHandler();
      UsageModel usageModel = handlerResults.getUsageModel();
      Project project = handlerResults.getProject();
      Node[] affectedNodes =
        handler.getAffectedNodes(this, usageModel, project);
      for (int j = 0; j < affectedNodes.length; j++)
      {
        Node affectedNode = affectedNodes[j];
        URL url = affectedNode.getURL();
        affectedUrls.add(url);
      }
    }

    URL[] urls = affectedUrls.toArray(new URL[affectedUrls.size()]);
    return MakeWritableHelper.makeWritable(urls);
  }

  /**
   * This can be used to get files which contain certain keywords.
   */
  @Override
  public HashSet getKeywordHits(URLPath urlPath, String[] keywords,
                                ProgressIndicator progressIndicator)
  {
    // The hint file and hint package select the search mode per path entry. With a hint file, only
    // entries that are a base of that file add it, with no index query. With a hint package such
    // as a.b, only the a/b directory under the entry is queried. Otherwise the whole entry is
    // queried.
    HashSet ret = new HashSet();

    IndexManager im = IndexManager.getIndexManager();
    for (URL entry : urlPath)
    {
      URL searchEntry = null;
      if (_hintFile != null)
      {
        if (URLFileSystem.isBaseURLFor(entry, _hintFile))
        {
          searchEntry = null;
          ret.add(_hintFile);
        }
      }
      else if (_hintPackage != null)
      {
        URL packageUrl =
          URLFactory.newDirURL(entry, _hintPackage.replace('.', '/'));
        if (URLFileSystem.exists(packageUrl))
        {
          searchEntry = packageUrl;
        }
      }
      else
      {
        searchEntry = entry;
      }

      if (searchEntry != null)
      {
        // Released in finally so the index handle is returned even if the query throws.
        Index index = im.getIndex(currentProject, searchEntry);
        try
        {
          // call the query and cancel the query if the SearchProgress
          // is cancelled.
          URL[] hits = get(index, keywords, progressIndicator);

          for (int k = 0; k < hits.length; k++)
          {
            URL hit = hits[k];
            // With a hint package, only hits directly in that directory are kept, so subpackages
            // are excluded.
            if (_hintPackage == null)
            {
              ret.add(hit);
            }
            else
            {
              URL directory = URLFileSystem.getParent(hit);
              if (searchEntry.equals(directory))
              {
                ret.add(hit);
              }
            }
          }
        }
        finally
        {
          index.release();
        }
      }
    }

    return ret;
  }

  @Override
  public HashSet getKeywordHits(ContentSet contentSet, String[] keywords, 
                ProgressIndicator progressIndicator)
  {
    HashSet<URL> ret = new HashSet<URL>();
    // A hint file skips the index entirely and is returned only if the content set can hold it.
    if (_hintFile != null)
    {
      if (contentSet.canHaveMember(_hintFile))
      {
        ret.add(_hintFile);
      }
    }
    else
    {
      IndexManager im = IndexManager.getIndexManager();
        Index          index = im.getIndex(currentProject, contentSet);
        try
        {
          // Keywords are filtered first; with a hint package, hits are kept when their path
          // relative to the content set starts with the package path, so subpackages are included.
          URL[] results =
            get(index, validate(keywords), progressIndicator);
          if (_hintPackage != null)
          {
            String packagePath = _hintPackage.replace('.', '/');
            for (URL result : results)
            {
              String path = contentSet.toRelativePath(result);
              if ((path != null) && path.startsWith(packagePath))
              {
                ret.add(result);
              }
            }
          }
          else
          {
            ret.addAll(Arrays.asList(results));
          }
        }
        finally
        {
          index.release();
        }
    }

    return ret;
  }


  /**
   * Invalid keywords are dropped and order is kept; the result can be an empty array.
   */
  private static String[] validate(String[] keywords)
  {
    ArrayList<String> valid = new ArrayList<String>(keywords.length);
    for (int i = 0; i < keywords.length; i++)
    {
      if (isValidKeyword(keywords[i]))
      {
        valid.add(keywords[i]);
      }
    }

    return valid.toArray(new String[valid.size()]);
  }


  /**
   * A keyword is valid when it is non-empty, every character is a Java identifier part, and none
   * is '$', which identifier parts would otherwise allow. foo_1 passes, while a$b and the empty
   * string fail.
   */
  private static boolean isValidKeyword(String keyword)
  {
    int length = keyword.length();
    if (length > 0)
    {
      for (int i = 0; i < length; i++)
      {
        char c = keyword.charAt(i);
        if (!Character.isJavaIdentifierPart(c))
        {
          return false;
        }
        // in addition some other non-valid char
        if ("$.+ \t\n\r".indexOf(c) != -1)
        {
          return false;
        }
      }

      return true;
    }

    return false;
  }

  /**
   * Cancel a started Index query when the progressIndicator is cancelled.
   */
  private URL[] get(Index index, String[] keywords,
                    ProgressIndicator progressIndicator)
  {
    // Waits for the index query in 200 ms polls and copies the query's progress text to the
    // indicator. Cancellation, a failed query, interruption or a rejected task all give an empty
    // array instead of an exception.
    QueryCriteria criteria = KeywordCriteria.get(keywords);
    try
    {
      final BackgroundTask<URL[]> query = index.query(criteria);

      final ActionListener listener =
        new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          // Any action event from the indicator cancels the query, and cancel(true) may interrupt
          // its thread.
          query.cancel(true);
        }
      };

      // The listener is removed in finally, so it never outlives this query.
      progressIndicator.addActionListener(listener);

      URL[] results = null;
      try
      {
        // The loop ends when results arrive, the query is cancelled, or the user cancels; timeouts
        // just repeat the poll.
        while (!progressIndicator.isUserCancelled())
        {
          if (progressIndicator != null)
          {
            String progressText = query.getProgressText();
            progressIndicator.setProgressStepText(progressText);
          }

          try
          {
            results = query.get(200, TimeUnit.MILLISECONDS);
            break;
          }
          catch (CancellationException ce)
          {
            break;
          }
          catch (TimeoutException te)
          {
            // nothing to do
          }
        }
      }
      catch (ExecutionException ee)
      {
        getLogger().log(Level.SEVERE, "Exception while executing index query",
                        ee.getCause());
      }
      catch (InterruptedException ie)
      {
        // do nothing
      }
      finally
      {
        progressIndicator.removeActionListener(listener);
      }

      // Results that arrived after a user cancel are discarded.
      if (!progressIndicator.isUserCancelled() && (results != null))
      {
        return results;
      }
    }
    catch (RejectedExecutionException e)
    {
      // Signals that a task cannot be accepted for execution.
    }

    return new URL[0];
  }

  private Project[] getProjects()
  {
    return _projects;
  }

  private void setProjects(Project[] projects)
  {
    this._projects = projects;
  }

  /**
   * Without hits nothing is shown or changed, and false is returned; otherwise preview shows
   * usages instead of applying them.
   */
  public boolean runRefactoring(boolean preview)
  {
    boolean ret = false;

    if (doSearch())
    {
      if (preview)
      {
        ret = PreviewLogPage.showUsages(this);
      }
      else
      {
        ret = doRefactoring();
      }
    }

    return ret;
  }

  /**
   * Runs safe refactoring. It returns true in case the safe refactoring has
   * been succeeded. Otherwise, it shows a preview.
   */
  public boolean runSafeRefactoring()
  {
    SearchCriteria searchCriteria = getCriteria();
    // Criteria of other types cannot verify results, so the refactoring is applied directly.
    if (!(searchCriteria instanceof AbstractSearchCriteria))
    {
      return runRefactoring(false);
    }

    if (!doSearch())
    {
      return false;
    }

    AbstractSearchCriteria criteria =
      (AbstractSearchCriteria) searchCriteria;
    SearchResults results = getSearchResults();
    // The criteria decide whether the hits are safe to apply at once; if not, the user gets the
    // preview.
    boolean canRefactor = criteria.verifySearchResults(results);
    if (canRefactor)
    {
      return doRefactoring();
    }
    else
    {
      return PreviewLogPage.showUsages(this);
    }
  }

  @Override
  public String getShortTitle()
  {
    // Cached on first call, so later changes to the criteria's title are not seen; criteria must
    // be non-null.
    if (_shortTitle == null)
    {
      _shortTitle = getCriteria().getShortTitle();
    }

    return _shortTitle;
  }

  @Override
  public String getLongTitle()
  {
    if (_longTitle == null)
    {
      _longTitle = getCriteria().getLongTitle();
    }

    return _longTitle;
  }


  @Override
  public void clear()
  {
    // Resets projects, the package hint and messages; the hint file, titles and cancel flag stay
    // as they are.
    super.clear();
    _projects = null;
    _hintPackage = null;
    _messages = null;
    if (!_searchResults.isEmtpy())
    {
      // The combined model is fetched before the results are cleared, then released.
      UsageModel usageModel = _searchResults.getUsageModel();
      _searchResults.clear();
      usageModel.release();
    }
  }

  /**
   * Sets a file that must be included in the search.
   */
  public void setSearchHintFile(URL fileUrl)
  {
    _hintFile = fileUrl;
  }

  /**
   * Returns an URL that must be included in the search.
   */
  @Override
  public URL getSearchHintFile()
  {
    return _hintFile;
  }

  /**
   * Sets the package name where a search must be performed.
   */
  public void setSearchHintPackage(String packageName)
  {
    _hintPackage = packageName;
  }

  @Override
  public String getSearchHintPackage()
  {
    return _hintPackage;
  }

  public void setUserCancelled(boolean cancelled)
  {
    // The flag is checked between projects, handlers and results; it does not stop a running index
    // query, which watches its progress indicator instead.
    _userCancelled = cancelled;
  }

  @Override
  public boolean isUserCancelled()
  {
    return _userCancelled;
  }

  private Logger getLogger()
  {
    // Named after the runtime class, so subclasses log under their own name.
    return Logger.getLogger(getClass().getName());
  }

  // projects found by findAffectedProjects()
  private Project[] _projects;

  // simple message output, it will be shown as a modal dialogue
  private ArrayList<String> _messages;

  private SearchResults _searchResults = new SearchResults();

  // search hints
  private URL _hintFile;
  private String _hintPackage;

  /**
   * Set per project by searchResults and read by both keyword queries to choose the index.
   */
  private Project currentProject;

  private String _shortTitle;
  private String _longTitle;

  private boolean _userCancelled;
}
