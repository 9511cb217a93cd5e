/*
 * Shared base for member rename criteria. It holds the member description, the names before and
 * after the rename, and the comment and non-Java-file flags, and leaves the search type to
 * subclasses. The before-name is read from the description once, in the constructor, while the
 * class names are read from the description on each call.
 */
package oracle.jdeveloper.refactoring.criteria;

import oracle.jdeveloper.refactoring.model.AbstractSearchCriteria;
import oracle.jdeveloper.refactoring.model.MemberDescription;

public abstract class RenameMemberCriteria extends AbstractSearchCriteria
{
    private MemberDescription _memberDescription;
    private String _memberNameBefore;
    private String _memberNameAfter;

    /**
     * Protected, so subclasses can read or change these flags directly without the getters.
     */
    protected boolean _searchInComments;
    protected boolean _searchNonJavaFiles;

    public RenameMemberCriteria( MemberDescription memberDescription, String newName , boolean searchInComments, boolean searchNonJavaFiles)
    {
        _memberDescription = memberDescription;
        // Dereferences the description, so a null one throws NullPointerException at construction.
        _memberNameBefore = memberDescription.getMemberName();
        _memberNameAfter = newName;
        _searchInComments = searchInComments;
        _searchNonJavaFiles = searchNonJavaFiles;
    }

    abstract public int getSearchType();

    protected MemberDescription getMemberDescription()
    {
        return _memberDescription;
    }

    public String getClassName()
    {
        return _memberDescription.getClassName();
    }

    public String getFqClassName()
    {
        return _memberDescription.getFqClassName();
    }

    public String getMemberNameBefore()
    {
        return _memberNameBefore;
    }

    public String getMemberNameAfter()
    {
        return _memberNameAfter;
    }

    public boolean isSearchInComments()
    {
        return _searchInComments;
    }

    public boolean isSearchNonJavaFiles()
    {
        return _searchNonJavaFiles;
    }

}
