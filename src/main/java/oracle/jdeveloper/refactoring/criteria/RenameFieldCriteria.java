/*
 * Carries the parameters of a field rename: the field and its new name, plus an optional getter
 * and setter, each with its own new name. The comment and non-Java-file search flags are passed on
 * to RenameMemberCriteria. The constructor reads the old getter and setter names from their
 * descriptions once, so the stored before-names are the ones current at construction time. Titles
 * join the class name, the old field name and, in the long title, the new name, through resource
 * patterns.
 */
package oracle.jdeveloper.refactoring.criteria;

import java.text.MessageFormat;

import oracle.jdeveloper.refactoring.model.FieldDescription;
import oracle.jdeveloper.refactoring.model.MethodDescription;
import oracle.jdeveloper.refactoring.model.SearchCriteria;
import oracle.jdeveloper.resource.RefactoringArb;

public class RenameFieldCriteria extends RenameMemberCriteria
{
    /**
     * Null when no getter takes part in the rename, and then _getterNameBefore stays null as well.
     */
    private MethodDescription _getterDescription;
    private String _getterNameBefore;
    private String _getterNameAfter;

    private MethodDescription _setterDescription;
    private String _setterNameBefore;
    private String _setterNameAfter;

    public RenameFieldCriteria(   FieldDescription member,   String   newFieldName,
                                MethodDescription getter,   String   newGetterName,
                                MethodDescription setter,   String   newSetterName,
                                boolean  searchInComments, boolean searchNonJavaFiles )
    {
        super(member, newFieldName, searchInComments, searchNonJavaFiles);
        _getterDescription = getter;

        // A null getter leaves the before-name null rather than failing, while the new getter name
        // is stored either way.
        if ( null != _getterDescription)
            _getterNameBefore = _getterDescription.getMemberName();

        _getterNameAfter = newGetterName;
        _setterDescription = setter;

        if ( null != _setterDescription)
            _setterNameBefore = _setterDescription.getMemberName();

        _setterNameAfter = newSetterName;
    }

    /**
     * The cast holds because the constructor only passes a FieldDescription to the super
     * constructor.
     */
    public FieldDescription getFieldDescription()
    {
        return (FieldDescription)getMemberDescription();
    }

    public MethodDescription getGetterDescription()
    {
        return _getterDescription;
    }

    public String getGetterNameBefore()
    {
        return _getterNameBefore;
    }

    public String getGetterNameAfter()
    {
        return _getterNameAfter;
    }

    public MethodDescription getSetterDescription()
    {
        return _setterDescription;
    }

    public String getSetterNameBefore()
    {
        return _setterNameBefore;
    }

    public String getSetterNameAfter()
    {
        return _setterNameAfter;
    }

    public int getSearchType()
    {
        return SearchCriteria.TYPE_RENAME_FIELD;
    }

    public String getShortTitle()
    {
        // For example, class Foo and field bar give the argument Foo.bar.
        String key = getClassName() + "." + getMemberNameBefore();
        return MessageFormat.format(RefactoringArb.getString( 55 ), key);
    }

    public String getLongTitle()
    {
        // Unlike the short title, this qualifies with the fully qualified class name and passes
        // the new name as a second argument.
        return MessageFormat.format(RefactoringArb.getString( 56 ),
                                    getFqClassName() + "." + getMemberNameBefore(),
                                    getMemberNameAfter());
    }

    public String getFieldType()
    {
       return getFieldDescription().getType();
    }
}
