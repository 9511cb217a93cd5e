/*
 * Holds the options for a search of class usages. These are the class description, six include
 * flags that start true, a library flag that starts false, comment and non-Java-file flags set
 * only in the constructor, and a search scope. The include flags can be set together through
 * setInclude or one at a time, and each flag has a matching getter. Class and package names are
 * read from the description on each call. Both titles use the same resource pattern: the short
 * title with the simple class name, the long title with the qualified name.
 */
package oracle.jdeveloper.refactoring.criteria;

import java.text.MessageFormat;

import oracle.jdeveloper.refactoring.model.AbstractSearchCriteria;
import oracle.jdeveloper.refactoring.model.ClassDescription;
import oracle.jdeveloper.refactoring.model.SearchCriteria;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.search.Scope;

public class SearchClassCriteria extends AbstractSearchCriteria

{
    private ClassDescription _classDescription;

    /**
     * All six include flags start true, so a caller that never calls setInclude or the single
     * setters covers every kind of reference.
     */
    private boolean _includeDeclaration = true;
    private boolean _includeClass = true;
    private boolean _includeAllocation = true;
    private boolean _includeImports = true;
    private boolean _includeMembers = true;
    private boolean _includeExtends = true;
    /**
     * Libraries stay excluded unless setIncludeLibraries(true) is called; setInclude does not
     * touch this flag.
     */
    private boolean _includeLibraries = false;
    /**
     * Only the constructor sets this flag and _searchInNonJavaFiles; no setter exists for either.
     */
    private boolean _searchInComments = false;
    private boolean _searchInNonJavaFiles = false;

    /**
     * Starts as Scope.DUMMY_SCOPE rather than null, so getScope returns a non-null value until
     * setScope is handed null.
     */
    private Scope _scope = Scope.DUMMY_SCOPE;

    public SearchClassCriteria(ClassDescription classDescription,
                               boolean searchInComments,
                               boolean searchInNonJavaFiles)
    {
        _classDescription = classDescription;
        _searchInComments = searchInComments;
        _searchInNonJavaFiles = searchInNonJavaFiles;
    }

    public int getSearchType()
    {
        return SearchCriteria.TYPE_SEARCH_CLASS;
    }

    public String getShortTitle()
    {
        // Same pattern as getLongTitle; only the name differs, for example Foo here and com.x.Foo
        // there.
        return MessageFormat.format(RefactoringArb.getString( 50 ), getClassName());
    }

    public String getLongTitle()
    {
        return MessageFormat.format( RefactoringArb.getString( 50 ), getFqClassName());
    }

    public String getPackageName()
    {
        return _classDescription.getPackageName();
    }

    public String getClassName()
    {
        return _classDescription.getClassName();
    }

    public String getFqClassName()
    {
        return _classDescription.getQualifiedName();
    }

    /**
     * Overwrites all six include flags in one call and leaves the library, comment and
     * non-Java-file flags and the scope unchanged.
     */
    public void setInclude( boolean includeDeclaration, boolean includeClass,
                              boolean includeAllocation, boolean includeImports,
                              boolean includeMembers   , boolean includeExtends)
    {
        _includeDeclaration = includeDeclaration;
        _includeClass = includeClass;
        _includeAllocation = includeAllocation;
        _includeImports = includeImports;
        _includeMembers = includeMembers;
        _includeExtends = includeExtends;
    }

    /**
     * No check is made, so null replaces the dummy default just like any other scope.
     */
    public void setScope(Scope scope)
    {
        _scope = scope;
    }

    public boolean isIncludeDeclaration()
    {
        return _includeDeclaration;
    }

    public void setIncludeDeclaration(boolean includeDeclaration)
    {
        _includeDeclaration = includeDeclaration;
    }

    public boolean isIncludeAllocation()
    {
        return _includeAllocation;
    }

    public void setIncludeAllocation(boolean includeAllocation)
    {
        _includeAllocation = includeAllocation;
    }

    public boolean isIncludeClass()
    {
        return _includeClass;
    }

    public void setIncludeClass(boolean includeClass)
    {
        _includeClass = includeClass;
    }

    public boolean isIncludeImports()
    {
        return _includeImports;
    }

    public void setIncludeImports(boolean includeImports)
    {
        _includeImports = includeImports;
    }

    public boolean isIncludeMembers()
    {
        return _includeMembers;
    }

    public void setIncludeMembers(boolean includeMembers)
    {
        _includeMembers = includeMembers;
    }

    public boolean isIncludeExtends()
    {
        return _includeExtends;
    }

    public void setIncludeExtends(boolean includeExtends)
    {
        _includeExtends = includeExtends;
    }

    public boolean isIncludeLibraries()
    {
        return _includeLibraries;
    }

    /**
     * Unlike setInclude, this is the only way to change the library flag after construction.
     */
    public void setIncludeLibraries(boolean includeLibraries)
    {
        _includeLibraries = includeLibraries;
    }

    public boolean isSearchInComments()
    {
        return _searchInComments;
    }

    public boolean isSearchInNonJavaFiles()
    {
        return _searchInNonJavaFiles;
    }

    public Scope getScope()
    {
        return _scope;
    }
}
