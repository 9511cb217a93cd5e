/*
 * Takes part in safe delete for methods in the framework's order: projects, then URLs, then
 * usages, then changes. Each step resolves the method anew from the criteria's MethodDescription
 * through the project's JavaManager. When the method does not resolve, a step returns null or an
 * empty result. The usage search reuses the rename-method search and drops hits inside the
 * method's own text range. The single change is a TextChange that replaces the method's text with
 * an empty string.
 */
package oracle.jdevimpl.refactoring.oprs.safedelete;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

import oracle.ide.model.NodeFactory;
import oracle.ide.model.Project;
import oracle.ide.model.TextNode;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.refactoring.changes.RefactoringChange;
import oracle.jdeveloper.refactoring.changes.TextChange;
import oracle.jdeveloper.refactoring.criteria.SafeDeleteMethodCriteria;
import oracle.jdeveloper.refactoring.model.BaseUsageEntry;
import oracle.jdeveloper.refactoring.model.MethodDescription;
import oracle.jdeveloper.refactoring.model.ProgressIndicator;
import oracle.jdeveloper.refactoring.model.SearchCriteria;
import oracle.jdeveloper.refactoring.model.SearchOperation;
import oracle.jdeveloper.refactoring.model.TextChangeBasedRefactoringHandler;
import oracle.jdeveloper.refactoring.model.UsageModel;
import oracle.jdevimpl.refactoring.handlers.MemberURLHelperJot;
import oracle.jdevimpl.refactoring.oprs.rename.member.RenameMethodURLHandler;

/**
 * Search handler for method safe delete. The usages that block the delete are the calls
 * to the method and the declarations overriding it, except those inside the method
 * itself; the change removes the method's declaration.
 */
public class SafeDeleteMethodHandler extends TextChangeBasedRefactoringHandler
{
  public SafeDeleteMethodHandler()
  {
    super();
  }

  private static boolean isMyType(SearchOperation searchOperation)
  {
    // A null criteria counts as not handled rather than causing an exception.
    return searchOperation.getCriteria() != null &&
           searchOperation.getCriteria().getSearchType() == SearchCriteria.TYPE_SAFEDELETE_METHOD;
  }

  public Project[] getIncludedProjects(SearchOperation searchOperation,
                                       ProgressIndicator progressIndicator)
  {
    if (isMyType(searchOperation))
    {
      SafeDeleteMethodCriteria criteria = (SafeDeleteMethodCriteria) searchOperation.getCriteria();
      // The projects are chosen from the class name held in the criteria.
      return getIncludedProjects(searchOperation, criteria.getClassName());
    }
    return null;
  }

  public HashSet chooseURLs(SearchOperation searchOperation, Project project,
                            ProgressIndicator progressIndicator)
  {
    if (!isMyType(searchOperation))
    {
      return null;
    }
    // The method is looked up per project. When it does not resolve there, no URLs are chosen for
    // that project.
    JavaMethod javaMethod = getJavaMethod(searchOperation, project);
    if (javaMethod == null)
    {
      return null;
    }
    return MemberURLHelperJot.chooseURLs(searchOperation, project, progressIndicator,
                                         javaMethod, false, false);
  }

  public UsageModel findUsages(SearchOperation searchOperation, Project project, URL[] urls,
                               ProgressIndicator progressIndicator)
  {
    // Returns an empty model, never null, both for other operations and for a method that no
    // longer resolves.
    UsageModel ret = new UsageModel();
    if (!isMyType(searchOperation))
    {
      return ret;
    }
    SafeDeleteMethodCriteria criteria = (SafeDeleteMethodCriteria) searchOperation.getCriteria();
    JavaMethod javaMethod = getJavaMethod(searchOperation, project);
    SourceElement sourceMethod = javaMethod != null ? javaMethod.getSourceElement() : null;
    if (sourceMethod == null)
    {
      return ret;
    }

    URL methodUrl = sourceMethod.getOwningSourceFile().getURL();
    // The start and end offsets of the declaration in its file bound the range that is ignored
    // below.
    int start = sourceMethod.getStartOffset();
    int end = sourceMethod.getEndOffset();

    // The rename-method search is reused as is; its entries are filtered here rather than changed.
    UsageModel usageModel =
      RenameMethodURLHandler.searchMethod(project, urls, progressIndicator,
                                          criteria.getMethodDescription(), false);
    ArrayList usageEntries = usageModel.getUsageEntries();
    for (int i = 0; i < usageEntries.size(); i++)
    {
      BaseUsageEntry entry = (BaseUsageEntry) usageEntries.get(i);
      int offset = entry.getOffset();
      // The declaration itself and recursive calls go away with the method.
      boolean inside = methodUrl.equals(entry.getURL()) && start <= offset && offset <= end;
      if (!inside)
      {
        ret.addUsageEntry(entry);
      }
    }
    return ret;
  }

  protected RefactoringChange[] getChanges(SearchOperation searchOperation,
                                           UsageModel usageModel, Project project)
  {
    if (!isMyType(searchOperation))
    {
      return new RefactoringChange[0];
    }
    JavaMethod javaMethod = getJavaMethod(searchOperation, project);
    SourceElement sourceMethod = javaMethod != null ? javaMethod.getSourceElement() : null;
    if (sourceMethod == null)
    {
      return new RefactoringChange[0];
    }

    URL url = sourceMethod.getOwningSourceFile().getURL();
    // The node is found by the file's URL and cast to TextNode.
    TextNode textNode = (TextNode) NodeFactory.find(url);
    // Replaces the text from the method's start offset to its end offset with an empty string.
    TextChange textChange = new TextChange(textNode, sourceMethod.getStartOffset(),
                                           sourceMethod.getEndOffset(), "", true);
    return new RefactoringChange[] { textChange };
  }

  private static JavaMethod getJavaMethod(SearchOperation searchOperation, Project project)
  {
    // The cast holds because every caller checks isMyType first.
    SafeDeleteMethodCriteria criteria = (SafeDeleteMethodCriteria) searchOperation.getCriteria();
    MethodDescription methodDescription = criteria.getMethodDescription();
    JavaManager javaManager = JavaManager.getJavaManager(project);
    return methodDescription.getJavaMethod(javaManager);
  }
}
