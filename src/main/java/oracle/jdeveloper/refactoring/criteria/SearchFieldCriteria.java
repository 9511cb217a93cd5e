/*
 * Holds the options for a search of field usages. These are the field description, comment,
 * library and non-Java-file flags that start false, and a scope that starts as Scope.DUMMY_SCOPE.
 * Each flag and the scope has a setter, and the field's class, name and type are read from the
 * description on each call.
 */
package oracle.jdeveloper.refactoring.criteria;

import java.text.MessageFormat;

import oracle.jdeveloper.refactoring.model.AbstractSearchCriteria;
import oracle.jdeveloper.refactoring.model.FieldDescription;
import oracle.jdeveloper.refactoring.model.SearchCriteria;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.search.Scope;

public class SearchFieldCriteria extends AbstractSearchCriteria

{
    private FieldDescription _fieldDescription;
    private boolean _searchInComments;
    private boolean _searchInLibraries;
    private boolean _searchInNonJavaFiles;

    private Scope _scope = Scope.DUMMY_SCOPE;

    /**
     * Leaves all three flags false; the two-argument form sets only the comment flag.
     */
    public SearchFieldCriteria(FieldDescription fieldDescription)
    {
        _fieldDescription = fieldDescription;
    }

    /**
     * Same result as the one-argument constructor followed by setSearchInComments.
     */
    public SearchFieldCriteria(FieldDescription fieldDescription, boolean searchInComments)
    {
        _fieldDescription = fieldDescription;
        _searchInComments = searchInComments;
    }

    public int getSearchType()
    {
        return SearchCriteria.TYPE_SEARCH_FIELD;
    }

    public String getShortTitle()
    {
        // Uses the description's short name with the same pattern as the class and constructor
        // searches.
        return MessageFormat.format(RefactoringArb.getString( 50 ), _fieldDescription.getShortName());
    }

   public FieldDescription getFieldDescription()
   {
       return _fieldDescription;
   }

    public String getFqClassName()
    {
      // Qualified class name of the field's owner, read from the description on each call.
      return _fieldDescription.getFqClassName();
    }


    public String getFieldName()
    {
      return _fieldDescription.getMemberName();
    }

    public String getFieldType()
    {
      return _fieldDescription.getType();
    }

    public void setSearchInComments(boolean searchInComments)
    {
        _searchInComments = searchInComments;
    }

    public boolean isSearchInComments()
    {
       return _searchInComments;
   }

    public Scope getScope()
    {
        return _scope;
    }

    /**
     * No check is made; any value, null included, replaces the dummy default.
     */
    public void setScope(Scope scope)
    {
        _scope = scope;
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

    /**
     * Only the setter changes this flag, since neither constructor takes it.
     */
    public void setSearchInNonJavaFiles(boolean searchInNonJavaFiles)
    {
        _searchInNonJavaFiles = searchInNonJavaFiles;
    }
}
