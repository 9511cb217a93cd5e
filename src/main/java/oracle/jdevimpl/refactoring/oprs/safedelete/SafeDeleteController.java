/*
 * Enables and runs safe deletion of files selected in the navigator. update enables the action
 * only when each selected node's URL passes canSafeDelete, and handleEvent hands the selection to
 * the IDE's remove-from-disk action. safeDeleteFiles(Collection) splits the URLs into Java
 * sources, passed to JavaSafeDeleteController, and all other files, passed to the static
 * safeDeleteFiles(Context, URL[]). That method searches for references and deletes only when none
 * are found or when the user chooses to ignore them.
 */
package oracle.jdevimpl.refactoring.oprs.safedelete;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.controller.IdeActions;
import oracle.ide.dialogs.WizardLauncher;
import oracle.ide.model.Element;
import oracle.ide.model.Node;
import oracle.ide.model.Project;
import oracle.ide.model.Workspace;
import oracle.ide.navigator.NavigatorWindow;
import oracle.jdeveloper.refactoring.criteria.SafeDeleteFilesCriteria;
import oracle.jdeveloper.refactoring.dialogs.SafeDeleteFailedDialog;
import oracle.jdeveloper.refactoring.model.SearchResults;
import oracle.jdeveloper.refactoring.model.UsageModel;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdevimpl.refactoring.model.SearchOperationImpl;
import oracle.jdevimpl.refactoring.preview.UsagesLogPage;

public class SafeDeleteController implements Controller,
  IdeSafeDeleteCommand {
  public boolean update(IdeAction action, Context context) {
    boolean canHandle = false;

    // Outside the navigator the action stays disabled. Inside it, the flag reflects the last Node
    // checked: the loop stops at the first URL that cannot be deleted, and a selection with no
    // Node elements leaves the action disabled.
    if (context.getView() instanceof NavigatorWindow) {

      for (Element element : context.getSelection()) {
        if (element instanceof Node) {
          Node node = (Node) element;
          URL url = node.getURL();
          canHandle = canSafeDelete(context, url);
          if (!canHandle) {
            break;
          }
        }
      }
    }
    action.setEnabled(canHandle);
    // Returns true whatever the outcome, so the enabled state set above is the only result.
    return true;
  }

  public boolean handleEvent(IdeAction action, Context context) {
    if (context.getView() instanceof NavigatorWindow) {
      IdeAction removeFromDisk = IdeActions.getFileRemoveFromDiskAction();
      if (removeFromDisk != null) {
        try {
          removeFromDisk.performAction(context);
        }
        catch (Exception e) {
        }
      }
      // Navigator events count as handled even when the remove action is missing or throws.
      return true;
    }
    return false;
  }

  /**
   * Perform SafeDelete Files Refactoring.
   * Searches for references to the provided URLs using Search Criteria.
   * If no reference were found, the refactoring is performed, otherwise,
   * when the UI is available, the user could select to perform the
   * refactoring anyway or show results page.
   * @param context The IDE context (Cannot be {@code null}).
   * @param urls  an array of URLs to remove.
   * @return true if the operation succeeded.
   */
  public static boolean safeDeleteFiles(Context context, URL[] urls) {
    SafeDeleteFilesCriteria criteria = new SafeDeleteFilesCriteria(urls);
    SearchOperationImpl searchOperation =
      new SearchOperationImpl(context, criteria);
    SearchResults searchResults = searchOperation.search();
    if (searchResults != null) {
      UsageModel usageModel = searchResults.getUsageModel();
      ArrayList usageEntries = usageModel.getUsageEntries();
      // With no references found, the deletion runs at once and its result is returned.
      if (usageEntries.isEmpty()) {
        return searchOperation.doRefactoring();
      } else if (Ide.getIdeArgs().getCreateUI()) {
        String title = criteria.getLongTitle();
        SafeDeleteFailedDialog dialog =
          new SafeDeleteFailedDialog(title, "f1_jrf_ddelete_html");
        if (WizardLauncher.runDialog(dialog)) {
          if (dialog.isIgnorePressed()) {
            return searchOperation.doRefactoring();
          } else {
            UsagesLogPage.showUsages(searchOperation, true);
          }
        }
      }
    }
    // Reached when the search gives no results, the dialog is cancelled, the usages are shown, or
    // references exist without a UI.
    return false;
  }

  @Override
  public boolean canSafeDelete(Context context, URL url) {
    Node node = context.getNode();
    // A workspace or project as the context node blocks deletion whatever the URL.
    if (node instanceof Workspace || node instanceof Project) {
      return false;
    }
    return context.getProject() != null && Util.canRefactor(url);

  }

  @Override
  public boolean safeDeleteFiles(Context context, Collection<URL> urls) {
    Collection<URL> javaFiles = new ArrayList<URL>();
    // Works on a copy, so removing Java sources from it leaves the caller's collection unchanged.
    Collection<URL> otherFiles = new ArrayList<URL>(urls);
    for (Iterator<URL> iterator =  otherFiles.iterator(); iterator.hasNext();) {
      URL url = iterator.next();
      if (Util.isJavaSource(url)) {
        iterator.remove();
        javaFiles.add(url);
      }
    }
    // Java sources are deleted first. Because of &&, a false result there skips the other files
    // and makes the whole call false.
    return
      JavaSafeDeleteController.
        safeDeleteFiles(context, javaFiles.toArray(new URL[javaFiles.size()])) &&
      safeDeleteFiles(context, otherFiles.toArray(new URL[otherFiles.size()]));
  }
}
