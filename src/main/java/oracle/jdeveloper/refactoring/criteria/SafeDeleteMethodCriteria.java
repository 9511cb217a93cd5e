/*
 * Describes a safe delete of one method. The short title uses the description's short name, while
 * the long title builds a full name from the class, method name and parameter types through
 * Util.getFullMethodName.
 */
package oracle.jdeveloper.refactoring.criteria;

import java.text.MessageFormat;

import oracle.jdeveloper.refactoring.model.AbstractSearchCriteria;
import oracle.jdeveloper.refactoring.model.MethodDescription;
import oracle.jdeveloper.refactoring.model.SearchCriteria;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;

public class SafeDeleteMethodCriteria extends AbstractSearchCriteria {
    private MethodDescription _methodDescription;

    public SafeDeleteMethodCriteria(MethodDescription MethodDescription)

    {
        // No null check here; every getter and title dereferences this description.
        _methodDescription = MethodDescription;
    }

    public MethodDescription getMethodDescription()
    {
        return _methodDescription;
    }

    public int getSearchType()
    {
        return SearchCriteria.TYPE_SAFEDELETE_METHOD;
    }

    public String getShortTitle()
    {

        String userObject = _methodDescription.getShortName();
        return MessageFormat.format( RefactoringArb.getString( 131 ),userObject );
    }

    /**
     * The fully qualified class name, which the long title passes to Util.getFullMethodName.
     */
    public String getClassName()
    {
        return _methodDescription.getFqClassName();
    }

    public String getMethodName()
    {
        return _methodDescription.getMemberName();
    }

    public String[] getParameterTypes()
    {
        return _methodDescription.getParameterTypes();
    }

    public String getLongTitle()
    {
        // Goes through the public getters, so a subclass that overrides them also changes this
        // title.
        String cn = getClassName();
        String mn = getMethodName();
        String[] pt = getParameterTypes();
        String userObject = Util.getFullMethodName(cn, mn, pt);
        return MessageFormat.format( RefactoringArb.getString( 130 ),userObject );
    }
}
