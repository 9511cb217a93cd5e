/*
 * Finds, project by project, the places that declare or invoke the constructors named by a
 * constructor search criteria. getIncludedProjects picks the projects, chooseURLs narrows each
 * project to Java files containing the class's simple name, and findUsages parses those files and
 * fills a UsageModel with the matching elements. findUsages builds the set of constructors once
 * per call through getConstructors. That set holds both resolved methods and their source
 * declarations, so a lookup works for either kind of element. Each public method first checks the
 * search type through isMyType and returns null when the operation is another kind of search.
 */
package oracle.jdevimpl.refactoring.search;

import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import oracle.ide.model.Project;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceName;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.javatools.parser.java.v2.model.expression.SourceMethodCallExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceNewClassExpression;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.java.util.SourceElementAsList;
import oracle.jdeveloper.refactoring.criteria.SearchConstructorCriteria;
import oracle.jdeveloper.refactoring.model.BaseUsageEntry;
import oracle.jdeveloper.refactoring.model.ProgressIndicator;
import oracle.jdeveloper.refactoring.model.SearchCriteria;
import oracle.jdeveloper.refactoring.model.SearchOperation;
import oracle.jdeveloper.refactoring.model.URLHandler;
import oracle.jdeveloper.refactoring.model.UsageModel;
import oracle.jdeveloper.refactoring.util.SourceElementEntry;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.usage.UsageArb;
import oracle.jdevimpl.refactoring.handlers.JavaURLHelper;

/**
 * Finds the usages of a constructor (search type 4): its declaration, creations with
 * new, and this(..) / super(..) calls to it; with overloads, those of every constructor
 * of the class.
 */
public class FindConstructorURLHandler extends URLHandler
{
  /**
   * Shared guard of the three public methods: true only when the operation has criteria and its
   * search type is the constructor search, which makes their later casts to
   * SearchConstructorCriteria hold.
   */
  private static boolean isMyType(SearchOperation searchOperation)
  {
    SearchCriteria criteria = searchOperation.getCriteria();
    return criteria != null && criteria.getSearchType() == SearchCriteria.TYPE_SEARCH_CONSTRUCTOR;
  }

  public Project[] getIncludedProjects(SearchOperation searchOperation,
                                       ProgressIndicator progressIndicator)
  {
    if (!isMyType(searchOperation))
    {
      return null;
    }
    SearchConstructorCriteria criteria = (SearchConstructorCriteria) searchOperation.getCriteria();
    // With a hint file the search stays in the context's project, and the criteria's scope is not
    // consulted.
    if (searchOperation.getSearchHintFile() != null)
    {
      return new Project[] { searchOperation.getContext().getProject() };
    }
    // A criteria without a scope falls back to Scope.createDummyScope() before the inherited
    // lookup by class name.
    Scope scope = criteria.getScope() != null ? criteria.getScope() : Scope.createDummyScope();
    return getIncludedProjects(searchOperation, scope, criteria.getFqClassName());
  }

  public HashSet chooseURLs(SearchOperation searchOperation, Project project,
                            ProgressIndicator progressIndicator)
  {
    if (!isMyType(searchOperation))
    {
      return null;
    }
    SearchConstructorCriteria criteria = (SearchConstructorCriteria) searchOperation.getCriteria();
    // Creations and declarations name the class; this(..) only occurs in the class's own
    // file and super(..) in subclasses, which name it in their extends clause.
    String simpleName = FindClassURLHandler.getSimpleName(criteria.getFqClassName());
    return JavaURLHelper.getJavaURLsContaining(searchOperation, project,
                                               new String[] { simpleName },
                                               criteria.isSearchInLibraries(), false,
                                               criteria.getScope(), progressIndicator);
  }

  public UsageModel findUsages(SearchOperation searchOperation, Project project, URL[] urls,
                               ProgressIndicator progressIndicator)
  {
    if (!isMyType(searchOperation))
    {
      return null;
    }
    SearchConstructorCriteria criteria = (SearchConstructorCriteria) searchOperation.getCriteria();
    UsageModel usageModel = new UsageModel();

    JavaManager javaManager = JavaManager.getJavaManager(project);
    // Resolved through this project's JavaManager; an empty set (class not found, or no
    // constructor with the wanted parameter types) ends the search with an empty model before any
    // file is parsed.
    HashSet constructors = getConstructors(javaManager, criteria);
    if (constructors.isEmpty())
    {
      return usageModel;
    }

    // Stops between files once the user cancels, returning the usages found so far.
    for (int i = 0; i < urls.length && !progressIndicator.isUserCancelled(); i++)
    {
      // Shows the count of files still to scan: with 10 URLs, the fourth pass (i = 3) reports 7.
      progressIndicator.setProgressStepText(UsageArb.format(1, urls.length - i));
      SourceFile sourceFile = javaManager.getSourceFile(urls[i]);
      if (sourceFile == null)
      {
        continue;
      }

      // Collects the file's elements of kinds 6, 53 and 55, the only kinds the switch below acts
      // on.
      List elements = SourceElementAsList.asList(sourceFile, new int[] { 6, 53, 55 });
      for (int j = 0; j < elements.size(); j++)
      {
        SourceElement element = (SourceElement) elements.get(j);
        switch (element.getSymbolKind())
        {
          case 6:
            // A declaration can match because getConstructors also stores each constructor's
            // source element; the highlight goes on the constructor's name when it has one.
            if (criteria.isIncludeDeclaration() && constructors.contains(element))
            {
              SourceMethod constructor = (SourceMethod) element;
              SourceName name = constructor.getNameElement();
              add(usageModel, project, name != null ? name : element,
                  BaseUsageEntry.TYPE_DEFINITION);
            }
            break;
          case 53:
            // Kind 53 also holds ordinary method calls; only calls named this or super whose
            // resolved method is in the set count.
            if (criteria.isIncludeSuperAndThis() &&
                element instanceof SourceMethodCallExpression)
            {
              SourceMethodCallExpression call = (SourceMethodCallExpression) element;
              String name = call.getName();
              if (("this".equals(name) || "super".equals(name)) && // NOI18N
                  constructors.contains(call.getResolvedMethod()))
              {
                SourceName nameElement = call.getNameElement();
                add(usageModel, project, nameElement != null ? nameElement : element,
                    BaseUsageEntry.TYPE_USAGE);
              }
            }
            break;
          case 55:
            if (criteria.isIncludeAllocation())
            {
              SourceNewClassExpression creation = (SourceNewClassExpression) element;
              // Matched by the resolved constructor, so an overload with other parameter types is
              // not reported unless overloads were asked for.
              if (constructors.contains(creation.getResolvedMethod()))
              {
                // Marks the type's name in new X(..), else the type reference, else the whole
                // expression.
                SourceTypeReference type = creation.getSourceType();
                SourceElement marked = type;
                if (type != null && type.getNameElement() != null)
                {
                  marked = type.getNameElement();
                }
                add(usageModel, project, marked != null ? marked : element,
                    BaseUsageEntry.TYPE_USAGE);
              }
            }
            break;
          default:
            break;
        }
      }
    }
    return usageModel;
  }

  /**
   * Wraps the element in a SourceElementEntry for the project, passing the usage type both to the
   * constructor and to setUsageTypeCode.
   */
  private static void add(UsageModel usageModel, Project project, SourceElement element,
                          int usageType)
  {
    SourceElementEntry entry = new SourceElementEntry(project, element, usageType);
    entry.setUsageTypeCode(usageType);
    usageModel.addUsageEntry(entry);
  }

  /**
   * The constructors searched for: the one of the criteria, or all of its class.
   */
  private static HashSet getConstructors(JavaManager javaManager,
                                         SearchConstructorCriteria criteria)
  {
    HashSet ret = new HashSet();
    JavaClass javaClass = javaManager.getClass(criteria.getFqClassName());
    // An unknown class yields an empty set, which findUsages treats as nothing to find.
    if (javaClass == null)
    {
      return ret;
    }
    Collection constructors = javaClass.getDeclaredConstructors();
    String[] parameterTypes = criteria.getParameterTypes();
    for (Iterator iterator = constructors.iterator(); iterator.hasNext(); )
    {
      JavaMethod constructor = (JavaMethod) iterator.next();
      // With overloads every declared constructor is kept; otherwise the fully qualified parameter
      // types must equal the criteria's in length and order, e.g. {java.lang.String, int} matches
      // (String s, int n) but not (int n, String s).
      if (criteria.hasOverloadedMethods() ||
          Arrays.equals(Util.getFqParamTypes(constructor), parameterTypes))
      {
        ret.add(constructor);
        // Both the model method and its source declaration go in the set, so findUsages can match
        // the resolved methods of calls and creations as well as declarations met in source.
        if (constructor.getSourceElement() != null)
        {
          ret.add(constructor.getSourceElement());
        }
      }
    }
    return ret;
  }
}
