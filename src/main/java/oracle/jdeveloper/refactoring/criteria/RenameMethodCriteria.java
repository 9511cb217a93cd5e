/*
 * Describes a method rename, reusing RenameMemberCriteria for the names and flags and adding
 * method titles and parameter types.
 */
package oracle.jdeveloper.refactoring.criteria;

import java.text.MessageFormat;

import oracle.jdeveloper.refactoring.model.MethodDescription;
import oracle.jdeveloper.refactoring.model.SearchCriteria;
import oracle.jdeveloper.resource.RefactoringArb;

public class RenameMethodCriteria extends RenameMemberCriteria
{
    public RenameMethodCriteria( MethodDescription methodDescription, String newName , boolean searchInComments, boolean searchNonJavaFiles )
    {
        super(methodDescription, newName, searchInComments, searchNonJavaFiles);
    }

    public MethodDescription getMethodDescription()
    {
        // The cast holds because the constructor only hands a MethodDescription to the super
        // constructor.
        return(MethodDescription)getMemberDescription();
    }


    public int getSearchType()
    {
        return SearchCriteria.TYPE_RENAME_METHOD;
    }

    public String getShortTitle()
    {
        return MessageFormat.format(RefactoringArb.getString( 55 ), getClassName() + "." + getMemberNameBefore());
    }

    public String getLongTitle()
    {
        MethodDescription methodDescription = (MethodDescription)getMemberDescription();

        // The long title shows the description's long name, not the Class.name form of the short
        // title, followed by the new name.
        String shortName = methodDescription.getLongName();
        String shortenedMethodName = getMemberNameAfter();

        return MessageFormat.format(RefactoringArb.getString( 56 ), shortName, shortenedMethodName);
    }


    public String[] getParameterTypes()
    {
        // Parameter types come straight from the method description on each call.
        MethodDescription methodDescription = (MethodDescription) getMemberDescription();
        return methodDescription.getParameterTypes();
    }
}
