/*
 * Holds the settings for a search over one method's usages. These are the method's description,
 * whether its overloads also count, flags for declarations, invocations, comments, libraries and
 * non-Java files, and a search scope. The overload flag changes two things. The titles replace the
 * parameter list with "(_)", and getParameterTypes returns null so that no parameter list is
 * required. Both titles fill resource string 50 with the chosen name through MessageFormat.
 */
package oracle.jdeveloper.refactoring.criteria;

import java.text.MessageFormat;

import oracle.jdeveloper.refactoring.model.AbstractSearchCriteria;
import oracle.jdeveloper.refactoring.model.MethodDescription;
import oracle.jdeveloper.refactoring.model.SearchCriteria;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.search.Scope;

public class SearchMethodCriteria extends AbstractSearchCriteria
{
  public SearchMethodCriteria(MethodDescription methodDescription)
  {
    this(methodDescription, false);
  }

  public SearchMethodCriteria(MethodDescription methodDescription,
                              boolean overloadedMethods)
  {
    _methodDescription = methodDescription;
    _overloadedMethods = overloadedMethods;
  }

  public int getSearchType()
  {
    return SearchCriteria.TYPE_SEARCH_METHOD;
  }

  public String getShortTitle()
  {
    String shortName;
    // With overloads included, the class name and member name are joined with "(_)" instead of
    // using the description's short name. For example, class Foo and member bar give "Foo.bar(_)".
    if (_overloadedMethods)
    {
      shortName = _methodDescription.getClassName() + "." +
                  _methodDescription.getMemberName() + "(_)";
    }
    else
    {
      shortName = _methodDescription.getShortName();
    }

    return MessageFormat.format(
              RefactoringArb.getString(50),
              shortName);
  }

  public String getLongTitle()
  {
    String methodName;
    if (_overloadedMethods)
    {
      // Same as the short title, but it uses the fully qualified class name. For example, p.Foo
      // and bar give "p.Foo.bar(_)".
      methodName = _methodDescription.getFqClassName() + "." +
                   _methodDescription.getMemberName() + "(_)";
    }
    else
    {
      methodName = _methodDescription.getLongName();
    }

    return MessageFormat.format(
               RefactoringArb.getString(50),
               methodName);
  }

  public MethodDescription getMethodDescription()
  {
    return _methodDescription;
  }

  public String getFqClassName()
  {
    return _methodDescription.getFqClassName();
  }

  public String getMethodName()
  {
    return _methodDescription.getMemberName();
  }

  public boolean isOverloadedMethods()
  {
    return _overloadedMethods;
  }

  /**
   * Callers get null rather than an empty array when overloads are included, so null must be
   * handled as "no constraint".
   */
  public String[] getParameterTypes()
  {
    if (isOverloadedMethods())
    {
      // Matches with any arguments.
      return null;
    }

    return _methodDescription.getParameterTypes();
  }

  public boolean isIncludeDeclaration()
  {
    return _includeDeclaration;
  }

  public void setIncludeDeclaration(boolean includeDeclaration)
  {
    _includeDeclaration = includeDeclaration;
  }

  public boolean isIncludeInvocation()
  {
    return _includeInvocation;
  }

  public void setIncludeInvocation(boolean includeInvocation)
  {
    _includeInvocation = includeInvocation;
  }

  public boolean isSearchInComments()
  {
    return _searchInComments;
  }

  public void setSearchInComments(boolean searchInComments)
  {
    _searchInComments = searchInComments;
  }

  public boolean isSearchInLibraries()
  {
    return _searchInLibraries;
  }

  public void setSearchInLibraries(boolean searchInLibraries)
  {
    _searchInLibraries = searchInLibraries;
  }

  public boolean isSearchInNonJavaFiles()
  {
    return _searchInNonJavaFiles;
  }

  public void setSearchInNonJavaFiles(boolean searchInNonJavaFiles)
  {
    _searchInNonJavaFiles = searchInNonJavaFiles;
  }

  public Scope getScope()
  {
    return _scope;
  }

  public void setScope(Scope scope)
  {
    _scope = scope;
  }

  private MethodDescription _methodDescription;
  private boolean _overloadedMethods;

  /**
   * Declarations and invocations are included by default. Comments, libraries and non-Java files
   * are excluded until set. The scope stays DUMMY_SCOPE until setScope is called.
   */
  private boolean _includeDeclaration = true;
  private boolean _includeInvocation = true;
  private boolean _searchInComments;
  private boolean _searchInLibraries;
  private boolean _searchInNonJavaFiles;
  private Scope _scope = Scope.DUMMY_SCOPE;
}
