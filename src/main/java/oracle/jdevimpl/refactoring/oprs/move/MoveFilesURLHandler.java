/*
 * Supplies the URLs that a file move touches, for move-files searches only. For that search type,
 * chooseURLs returns the criteria's old URLs as a set, and it returns null for every other type.
 * findUsages reports no usages, and doChanges always returns true, so this handler never causes an
 * abort.
 */
package oracle.jdevimpl.refactoring.oprs.move;

import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import oracle.ide.model.Project;
import oracle.jdeveloper.refactoring.criteria.MoveFilesCriteria;
import oracle.jdeveloper.refactoring.model.ProgressIndicator;
import oracle.jdeveloper.refactoring.model.SearchCriteria;
import oracle.jdeveloper.refactoring.model.SearchOperation;
import oracle.jdeveloper.refactoring.model.URLRefactoringHandler;
import oracle.jdeveloper.refactoring.model.UsageModel;

public class MoveFilesURLHandler extends URLRefactoringHandler
{
  public MoveFilesURLHandler()
  {
    super();
  }

  public HashSet chooseURLs(SearchOperation searchOperation,
                            Project project,
                            ProgressIndicator progressIndicator)
  {
    SearchCriteria criteria = searchOperation.getCriteria();
    long searchType = criteria.getSearchType();
    if (searchType == SearchCriteria.TYPE_MOVE_FILES)
    {
      MoveFilesCriteria mfc = (MoveFilesCriteria) criteria;
      // Duplicate old URLs collapse into a single entry because they are collected into a HashSet.
      return new HashSet(Arrays.asList(mfc.getOldUrls()));
    }
    return null;
  }

  public UsageModel findUsages(SearchOperation searchOperation,
                               Project project, URL[] urls,
                               ProgressIndicator progressIndicator)
  {
    return null;
  }
  
  public boolean doChanges(SearchOperation searchOperation,
                           UsageModel usageModel, Project project)
  {
    return true;
  }
  
}
