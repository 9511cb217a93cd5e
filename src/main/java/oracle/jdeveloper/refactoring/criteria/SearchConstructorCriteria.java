/*
 * Holds the options for a search of constructor usages, built from the method description of the
 * constructor. Three include flags start true, the overload and library flags start false, and the
 * scope starts as Scope.DUMMY_SCOPE. Each of these has a setter; class names and parameter types
 * are read from the description on each call.
 */
package oracle.jdeveloper.refactoring.criteria;

import java.text.MessageFormat;

import oracle.jdeveloper.refactoring.model.AbstractSearchCriteria;
import oracle.jdeveloper.refactoring.model.MethodDescription;
import oracle.jdeveloper.refactoring.model.SearchCriteria;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.search.Scope;

public class SearchConstructorCriteria extends AbstractSearchCriteria
{
    private MethodDescription _methodDescription;

    private boolean _includeDeclaration = true;
    private boolean _includeAllocation = true;
    private boolean _includeSuperAndThis = true;

    /**
     * Defaults to false; hasOverloadedMethods reports whatever the caller last set.
     */
    private boolean _overloadedMethods;
    private boolean _searchInComments;

    private boolean _searchInLibraries;

    /**
     * Starts as the dummy scope, so getScope is non-null until setScope replaces it.
     */
    private Scope _scope = Scope.DUMMY_SCOPE;

    public SearchConstructorCriteria( MethodDescription methodDescription )
    {
        _methodDescription = methodDescription;
    }

    public int getSearchType()
    {
        return SearchCriteria.TYPE_SEARCH_CONSTRUCTOR;
    }

    public String getShortTitle()
    {
        // The description's short name fills the same pattern that the class and field searches
        // use.
        String userObject = _methodDescription.getShortName();
        return MessageFormat.format(RefactoringArb.getString( 50 ), userObject);
    }

    /**
     * The simple class name; getFqClassName returns the qualified one, and both are read from the
     * description on each call.
     */
    public String getClassName()
    {
        return _methodDescription.getClassName();
    }

    /**
     * Constructors of one class share its name, so the parameter types are what single out this
     * one.
     */
    public String[] getParameterTypes()
    {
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

    public boolean isIncludeAllocation()
    {
        return _includeAllocation;
    }

    public void setIncludeAllocation(boolean includeAllocation)
    {
        _includeAllocation = includeAllocation;
    }

    /**
     * Starts true, like the declaration and allocation flags.
     */
    public boolean isIncludeSuperAndThis()
    {
        return _includeSuperAndThis;
    }

    public void setIncludeSuperAndThis(boolean includeSuperAndThis)
    {
        _includeSuperAndThis = includeSuperAndThis;
    }

    public String getFqClassName()
    {
        return _methodDescription.getFqClassName();
    }

    public boolean hasOverloadedMethods()
    {
       return _overloadedMethods;
    }

    public void setOverloadedMethods(boolean overloadedMethods)
    {
        _overloadedMethods =  overloadedMethods;
    }

    public boolean isSearchInComments()
    {
       return _searchInComments;
    }

    public boolean isSearchInLibraries()
    {
       return _searchInLibraries;
    }

    public void setSearchInLibraries(boolean searchInLibraries)
    {
        _searchInLibraries = searchInLibraries;
    }

    public Scope getScope()
    {
        return _scope;
    }

    /**
     * No check is made; any scope, null included, replaces the dummy default.
     */
    public void setScope(Scope scope)
    {
        _scope = scope;
    }
}
