/*
 * Moves classes by running the file-move operation, then applies the search results that belong to
 * breakpoint handlers. Once the parent has moved the files, applyResults walks each handler's
 * results and calls doChanges only on BreakpointRefactoringHandler instances, passing that
 * handler's usage model and project. If any of those calls returns false, the whole operation is
 * aborted.
 */
package oracle.jdevimpl.refactoring.oprs.move;

import oracle.ide.Context;
import oracle.ide.model.Project;
import oracle.jdeveloper.refactoring.criteria.MoveClassesCriteria;
import oracle.jdeveloper.refactoring.model.SearchResultsPerHandler;
import oracle.jdeveloper.refactoring.model.URLRefactoringHandler;
import oracle.jdeveloper.refactoring.model.UsageModel;
import oracle.jdevimpl.refactoring.util.AbortedOperationException;
import oracle.jdevimpl.runner.debug.BreakpointRefactoringHandler;

/*
 * Move classes refactoring operation.
 * 
 * Moves control to the MoveFilesOperation (that it subclasses) but gets it to
 * use the MoveClassesCriteria parameter instead.
 */
public class MoveClassesOperation extends MoveFilesOperation
{
  public MoveClassesOperation(Context context, MoveClassesCriteria criteria)
  {
    super(context, criteria);
  }

  @Override
  protected void applyResults() throws Exception
  {
    // first move the files
    super.applyResults();
    SearchResultsPerHandler[] allResults =
      getSearchResults().getResults();

    for (int i=0; i<allResults.length; i++)
    {
      SearchResultsPerHandler handlerResults = allResults[i];
      URLRefactoringHandler handler =
        (URLRefactoringHandler)handlerResults.getHandler();
      if (handler instanceof BreakpointRefactoringHandler)
      {
        UsageModel usageModel = handlerResults.getUsageModel();
        Project project = handlerResults.getProject();

        // A false result is turned into AbortedOperationException, which stops processing of any
        // remaining handlers.
        if (!handler.doChanges(this, usageModel, project))
          throw new AbortedOperationException();
      }
    }
  }
}
