/*
 * Carries the settings of an extract-superclass refactoring: the new superclass, the subclass it
 * is taken from, and the interfaces, methods and fields chosen. The constructor stores the given
 * references, and each getter returns the stored value, so callers share the same arrays. It
 * reports its operation kind through getSearchType and its title through a resource string.
 */
package oracle.jdeveloper.refactoring.criteria;

import oracle.jdeveloper.refactoring.model.AbstractSearchCriteria;
import oracle.jdeveloper.refactoring.model.ClassDescription;
import oracle.jdeveloper.refactoring.model.FieldDescription;
import oracle.jdeveloper.refactoring.model.MethodDescription;
import oracle.jdeveloper.refactoring.model.SearchCriteria;
import oracle.jdeveloper.resource.RefactoringArb;

public class ExtractSuperclassCriteria extends AbstractSearchCriteria
{
  private ClassDescription _superclassDescription;
  private ClassDescription _subClassDescription;
  private MethodDescription[] _methodDescriptions;
  private FieldDescription[] _fieldDescriptions;
  private ClassDescription[] _interfaceDescriptions;


  public ExtractSuperclassCriteria(ClassDescription superclassDescription, ClassDescription subClassDescription,
      ClassDescription[] interfaceDescriptions,
      MethodDescription[] methodDescriptions,
      FieldDescription[] fieldDescriptions)
  {
    super();
    _fieldDescriptions = fieldDescriptions;
    _interfaceDescriptions = interfaceDescriptions;
    _methodDescriptions = methodDescriptions;
    _subClassDescription = subClassDescription;
    _superclassDescription = superclassDescription;
  }

  public int getSearchType()
  {
    return SearchCriteria.TYPE_EXTRACT_SUPERCLASS;
  }

  public String getShortTitle()
  {
    return RefactoringArb.getString(165);
  }

  public ClassDescription getSuperclassDescription()
  {
    return _superclassDescription;
  }

  public ClassDescription getSubClassDescription()
  {
    return _subClassDescription;
  }

  /**
   * Returns the constructor's array itself, not a copy.
   */
  public MethodDescription[] getMethodDescriptions()
  {
    return _methodDescriptions;
  }

  public FieldDescription[] getFieldDescriptions()
  {
    return _fieldDescriptions;
  }

  public ClassDescription[] getInterfaceDescriptions()
  {
    return _interfaceDescriptions;
  }
}
