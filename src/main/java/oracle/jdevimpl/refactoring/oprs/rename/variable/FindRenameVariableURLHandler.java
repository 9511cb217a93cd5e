/*
 * Answers the refactoring search framework step by step for a variable: getIncludedProjects
 * returns the context's project, chooseURLs returns the variable's own file, findUsages turns the
 * declaration and the resolving simple names into a UsageModel, and doChanges writes the new name
 * into each included entry within one command. Each step first checks the search type and returns
 * null for an operation it does not handle. doChanges relies on the entries findUsages produced
 * being SourceElementEntry objects, since it casts each one.
 */
package oracle.jdevimpl.refactoring.oprs.rename.variable;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import oracle.ide.Context;
import oracle.ide.model.Project;
import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceLocalVariable;
import oracle.javatools.parser.java.v2.model.SourceMember;
import oracle.javatools.parser.java.v2.model.SourceName;
import oracle.javatools.parser.java.v2.model.SourceVariable;
import oracle.javatools.parser.java.v2.model.expression.SourceSimpleNameExpression;
import oracle.jdeveloper.java.util.SourceElementAsList;
import oracle.jdeveloper.refactoring.criteria.RenameVariableCriteria;
import oracle.jdeveloper.refactoring.criteria.SearchVariableCriteria;
import oracle.jdeveloper.refactoring.model.BaseUsageEntry;
import oracle.jdeveloper.refactoring.model.ProgressIndicator;
import oracle.jdeveloper.refactoring.model.SearchCriteria;
import oracle.jdeveloper.refactoring.model.SearchOperation;
import oracle.jdeveloper.refactoring.model.URLRefactoringHandler;
import oracle.jdeveloper.refactoring.model.UsageModel;
import oracle.jdeveloper.refactoring.util.RefactoringCommandSupport;
import oracle.jdeveloper.refactoring.util.SourceElementEntry;
import oracle.jdeveloper.refactoring.util.Util;

/**
 * Finds (search type 6) and renames (rename variable) a local variable or parameter.
 * A variable is only visible in its own file, so only that file is searched: the
 * declaration's name and every simple name resolving to the variable, within the
 * variable's scope.
 */
public class FindRenameVariableURLHandler extends URLRefactoringHandler
{
  /**
   * Accepts both the find and the rename type, so one search serves both. A null criteria is
   * rejected instead of causing an exception.
   */
  private static boolean isMyType(SearchOperation searchOperation)
  {
    SearchCriteria criteria = searchOperation.getCriteria();
    if (criteria == null)
    {
      return false;
    }
    int searchType = criteria.getSearchType();
    return searchType == SearchCriteria.TYPE_SEARCH_VARIABLE || searchType == SearchCriteria.TYPE_RENAME_VARIABLE;
  }

  public Project[] getIncludedProjects(SearchOperation searchOperation,
                                       ProgressIndicator progressIndicator)
  {
    if (!isMyType(searchOperation))
    {
      return null;
    }
    Project project = searchOperation.getContext().getProject();
    // A context without a project yields null, so nothing is searched.
    return project != null ? new Project[] { project } : null;
  }

  public HashSet chooseURLs(SearchOperation searchOperation, Project project,
                            ProgressIndicator progressIndicator)
  {
    if (!isMyType(searchOperation))
    {
      return null;
    }
    // The cast assumes that the criteria of both accepted search types are SearchVariableCriteria.
    SearchVariableCriteria criteria = (SearchVariableCriteria) searchOperation.getCriteria();
    if (!criteria.isValid())
    {
      return null;
    }
    // The set holds exactly one URL, the variable's source file, whatever project is passed.
    HashSet urls = new HashSet();
    urls.add(criteria.getSourceFile().getURL());
    return urls;
  }

  public UsageModel findUsages(SearchOperation searchOperation, Project project, URL[] urls,
                               ProgressIndicator progressIndicator)
  {
    if (!isMyType(searchOperation))
    {
      return null;
    }
    SearchVariableCriteria criteria = (SearchVariableCriteria) searchOperation.getCriteria();
    UsageModel usageModel = new UsageModel();
    if (!criteria.isValid())
    {
      // Invalid criteria give an empty model here, not null as in the steps before.
      return usageModel;
    }

    SourceVariable variable = criteria.getVariable();
    SourceName declarationName = variable.getNameElement();
    if (declarationName != null)
    {
      // The declaration goes in first and is marked as the definition; usages follow in the order
      // of the collected names.
      add(usageModel, project, declarationName, BaseUsageEntry.TYPE_DEFINITION);
    }

    // Every element of the given kind under the scope is listed, and each one is cast to
    // SourceSimpleNameExpression below.
    List names = SourceElementAsList.asList(getScope(variable, criteria.getSourceFile()),
                                            new int[] { 57 });
    // Cancellation is checked before each name, so a cancel returns the usages found so far.
    for (int i = 0; i < names.size() && !progressIndicator.isUserCancelled(); i++)
    {
      SourceSimpleNameExpression nameExpression = (SourceSimpleNameExpression) names.get(i);
      // The string comparison filters out most names cheaply before the resolution below.
      if (!variable.getName().equals(nameExpression.getName()))
      {
        continue;
      }
      JavaHasType resolved = nameExpression.getResolvedObject();
      // A match is the variable itself or an object whose source element is the variable. A
      // same-named variable elsewhere in the scope resolves to something else and is skipped.
      if (resolved != null &&
          (variable.equals(resolved) || variable.equals(resolved.getSourceElement())))
      {
        SourceName nameElement = nameExpression.getNameElement();
        // The name element is preferred, so the entry covers only the identifier. The whole
        // expression is used when the name element is null.
        add(usageModel, project, nameElement != null ? nameElement : nameExpression,
            BaseUsageEntry.TYPE_USAGE);
      }
    }
    return usageModel;
  }

  /**
   * A local variable is visible in its block, a parameter in its method; anything else
   * in the whole file.
   */
  private static SourceElement getScope(SourceVariable variable, SourceFile sourceFile)
  {
    SourceElement scope = null;
    // The owning block is used only for a local variable of this symbol kind; any other variable
    // falls through to the member lookup.
    if (variable instanceof SourceLocalVariable && variable.getSymbolKind() == 17)
    {
      scope = ((SourceLocalVariable) variable).getOwningBlock();
    }
    if (scope == null)
    {
      // Takes the nearest SourceMember ancestor. When there is none, the whole file becomes the
      // scope.
      scope = Util.getAncestorOfClass(SourceMember.class, variable);
    }
    return scope != null ? scope : sourceFile;
  }

  private static void add(UsageModel usageModel, Project project, SourceElement element,
                          int usageType)
  {
    SourceElementEntry entry = new SourceElementEntry(project, element, usageType);
    // doChanges does not read this code; it picks the edit by the element's class.
    entry.setUsageTypeCode(usageType);
    usageModel.addUsageEntry(entry);
  }

  /**
   * Renames the declaration and the included usages.
   */
  public boolean doChanges(SearchOperation searchOperation, UsageModel usageModel,
                           Project project)
  {
    // Only a rename changes anything; a find operation returns false and leaves the source
    // untouched.
    if (searchOperation.getCriteria().getSearchType() != SearchCriteria.TYPE_RENAME_VARIABLE)
    {
      return false;
    }
    RenameVariableCriteria criteria = (RenameVariableCriteria) searchOperation.getCriteria();
    String newName = criteria.getNewVariableName();

    RefactoringCommandSupport commandSupport = new RefactoringCommandSupport();
    try
    {
      ArrayList entries = usageModel.getUsageEntries();
      for (int i = 0; i < entries.size(); i++)
      {
        BaseUsageEntry usageEntry = (BaseUsageEntry) entries.get(i);
        // Entries the user excluded keep their old name.
        if (!usageEntry.isIncluded())
        {
          continue;
        }
        // When the element cannot be obtained this throws, and the catch aborts the whole command,
        // so a rename is never committed half done.
        SourceElement element = ((SourceElementEntry) usageEntry).getSourceElementOrThrow();
        commandSupport.beginTransaction(element);
        // The declaration's SourceName takes setText; a usage is a SourceName or, when it had no
        // name element, the expression itself.
        if (element instanceof SourceName)
        {
          ((SourceName) element).setText(newName);
        }
        else if (element instanceof SourceSimpleNameExpression)
        {
          ((SourceSimpleNameExpression) element).setName(newName);
        }
      }
      commandSupport.setSearchOperation(searchOperation);
      Context context = searchOperation.getContext();
      // Commits all edits as one command under the criteria's short title; the commit's result is
      // returned.
      return commandSupport.commit(context, criteria.getShortTitle());
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // Abort undoes the edits made so far within this command.
      commandSupport.abort();
      return false;
    }
  }
}
