/*
 * Criteria for the use-supertype search, which pairs a type with one chosen supertype, each given
 * by a ClassDescription. Both titles fill resource string 100 with the type first and the
 * supertype second. getShortTitle passes the plain class names and getLongTitle the qualified
 * names. Only the type, not the supertype, can be resolved to a JavaClass here.
 */
package oracle.jdeveloper.refactoring.criteria;

import java.text.MessageFormat;

import oracle.javatools.parser.java.v2.JavaProvider;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.jdeveloper.refactoring.model.AbstractSearchCriteria;
import oracle.jdeveloper.refactoring.model.ClassDescription;
import oracle.jdeveloper.refactoring.model.SearchCriteria;
import oracle.jdeveloper.resource.RefactoringArb;

public class UseSupertypeCriteria extends AbstractSearchCriteria
{
  public UseSupertypeCriteria(ClassDescription classDescription,
                              ClassDescription superClassDescription)
  {
    _classDescription = classDescription;
    _superClassDescription = superClassDescription;
  }

  public int getSearchType()
  {
    return SearchCriteria.TYPE_USE_SUPERTYPE;
  }
  
  public String getShortTitle()
  {
    return MessageFormat.format(
              RefactoringArb.getString(100),
              getTypeShortName(), getSupertypeShortName());
  }

  public String getLongTitle()
  {
    return MessageFormat.format(
              RefactoringArb.getString(100),
              getFqTypeName(), getFqSupertypeName());
  }

  private String getSupertypeShortName()
  {
    return _superClassDescription.getClassName();
  }

  private String getTypeShortName()
  {
    return _classDescription.getClassName();
  }

  public String getFqTypeName()
  {
    return _classDescription.getQualifiedName();
  }

  public String getFqSupertypeName()
  {
    return _superClassDescription.getQualifiedName();
  }

  /**
   * The type is resolved through the caller's provider, so the result depends on which provider is
   * passed in.
   */
  public JavaClass getJavaClass(JavaProvider provider)
  {
    return _classDescription.getJavaClass(provider);
  }



  private ClassDescription _classDescription;
  private ClassDescription _superClassDescription;
}
