package oracle.jdeveloper.refactoring.criteria;

import oracle.jdeveloper.refactoring.model.AbstractSearchCriteria;
import oracle.jdeveloper.refactoring.model.ClassDescription;
import oracle.jdeveloper.refactoring.model.FieldDescription;
import oracle.jdeveloper.refactoring.model.MethodDescription;
import oracle.jdeveloper.refactoring.model.SearchCriteria;
import oracle.jdeveloper.resource.RefactoringArb;

/**
 * Criteria for Push Down refactoring.
 */
public class PushDownCriteria extends AbstractSearchCriteria
{
  /**
   * The arrays are kept as passed, and the getters return those same arrays.
   */
  private ClassDescription _classDescription;
  private ClassDescription[] _pushedClasses;
  private MethodDescription[]  _pushedMethods;
  /**
   * Parallel to _pushedMethods: element i tells whether method i stays abstract.
   */
  private boolean[] _abstractMethods;
  private FieldDescription[] _pushedFields;


  /**
   * Constructor.
   * @param classDescription the description of the class.
   * @param pushedClasses the descriptions of the pushed classes.
   * @param pushedMethods the descriptions of the pushed methods.
   * @param abstractMethods whether the corresponding method should remain abstract.
   * @param pushedFields the description of the pushed fields.
   */
  public PushDownCriteria(ClassDescription classDescription, ClassDescription[] pushedClasses,
                        MethodDescription[] pushedMethods, boolean[] abstractMethods, FieldDescription[] pushedFields)
  {

    _classDescription = classDescription;
    _pushedClasses = pushedClasses;
    _pushedMethods = pushedMethods;
    _abstractMethods = abstractMethods;
    _pushedFields = pushedFields;
  }


  /**
   * Returns the type of search.
   * @return the type of search
   */
  public int getSearchType()
  {
    return SearchCriteria.TYPE_PUSH_DOWN;
  }


  /**
   * Returns the short title of the criteria.
   * @return the short title of the criteria.
   */
  public String getShortTitle()
  {
    // A fixed resource text with no count or name added. getLongTitle is not overridden here.
    return RefactoringArb.getString(164);
  }


  /**
   * The description of the class whose Push Down is searched for.
   * @return the description of the class.
   */
  public ClassDescription getClassDescription()
  {
    return _classDescription;
  }


  /**
   * Returns the descriptions of the pushed classes.
   * @return the descriptions of the pushed classes.
   */
  public ClassDescription[] getPushedClasses()
  {
    return _pushedClasses;
  }


  /**
   * Returns the descriptions of the pushed methods.
   * @return the description of the pushed methods.
   */
  public MethodDescription[] getPushedMethods()
  {
    return _pushedMethods;
  }


  /**
   * Whether the method should remain abstract.
   * @param i the number of the method
   * @return whether the method should remain abstract.
   */
  public boolean isMethodAbstract(int i)
  {
    // i indexes getPushedMethods(). An index outside _abstractMethods throws
    // ArrayIndexOutOfBoundsException.
    return _abstractMethods[i];
  }


  /**
   * Returns the descriptions of the pushed fields.
   * @return the description of the pushed fields.
   */
  public FieldDescription[] getPushedFields()
  {
    return _pushedFields;
  }
}
