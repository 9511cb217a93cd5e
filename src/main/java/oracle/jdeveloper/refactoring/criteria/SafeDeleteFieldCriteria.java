/*
 * Describes a safe delete of one field. The titles qualify the field by its owning class through
 * the parser's JavaField, while getClassName, getFieldName and getFieldType read the
 * FieldDescription directly.
 */
package oracle.jdeveloper.refactoring.criteria;

import java.text.MessageFormat;

import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaField;
import oracle.jdeveloper.refactoring.model.AbstractSearchCriteria;
import oracle.jdeveloper.refactoring.model.FieldDescription;
import oracle.jdeveloper.refactoring.model.SearchCriteria;
import oracle.jdeveloper.resource.RefactoringArb;

public class SafeDeleteFieldCriteria extends AbstractSearchCriteria
{
  private FieldDescription _fieldDescription;

  public SafeDeleteFieldCriteria(FieldDescription fieldDescription)

  {
    _fieldDescription = fieldDescription;
  }

  public FieldDescription getFieldDescription()
  {
    return _fieldDescription;
  }

  public int getSearchType()
  {
    return SearchCriteria.TYPE_SAFEDELETE_FIELD;
  }

  private String getFullFieldName()
  {
    JavaField javaField = _fieldDescription.getJavaField();
    JavaClass owningClass = javaField.getOwningClass();
    // For example, field count in class com.x.Counter yields com.x.Counter.count, and an owner
    // with an empty simple name yields just count.
    String className = owningClass.getName();
    String fieldName = javaField.getName();

    // anonymous owners have no name to qualify with
    if(className.length() == 0)
        return fieldName;
    else
      return owningClass.getQualifiedName() + "." + fieldName;
}

  public String getShortTitle()
  {
    String fm =  getFullFieldName();
    return MessageFormat.format( RefactoringArb.getString( 131 ), fm );
  }

  /**
   * Returns the fully qualified class name from the description, not the simple name.
   */
  public String getClassName()
  {
      return _fieldDescription.getFqClassName();
  }

  public String getFieldName()
  {
    return _fieldDescription.getMemberName();
  }

  /**
   * Uses the same qualified field name as the short title and differs only in the resource
   * pattern.
   */
  public String getLongTitle()
  {
   String fd = getFullFieldName();
   return MessageFormat.format( RefactoringArb.getString( 130 ),fd );
  }

  public String getFieldType()
  {
    return _fieldDescription.getType();
  }
}
