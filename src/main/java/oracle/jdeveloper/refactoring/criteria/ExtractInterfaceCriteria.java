/*
 * Holds the settings of an extract-interface refactoring: the source class, target package and
 * interface name, the chosen interfaces, and the chosen methods and fields. Methods and fields are
 * turned into MethodDescription and FieldDescription values in the constructor. The
 * getSelectedMethods and getSelectedFields methods resolve them back to source elements through a
 * JavaProvider supplied by the caller. Interfaces are kept as the JavaType array passed in.
 */
package oracle.jdeveloper.refactoring.criteria;

import oracle.javatools.parser.java.v2.JavaProvider;
import oracle.javatools.parser.java.v2.model.JavaField;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceFieldVariable;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.jdeveloper.refactoring.model.AbstractSearchCriteria;
import oracle.jdeveloper.refactoring.model.ClassDescription;
import oracle.jdeveloper.refactoring.model.FieldDescription;
import oracle.jdeveloper.refactoring.model.MethodDescription;
import oracle.jdeveloper.refactoring.model.SearchCriteria;
import oracle.jdeveloper.resource.RefactoringArb;

public class ExtractInterfaceCriteria extends AbstractSearchCriteria
{
  private final JavaType[] _selectedInterfaces;
  private ClassDescription _sourceClassDescription;
  private String _pkgName;
  private String _interfaceName;
  private MethodDescription[] _methodDescriptions;
  private FieldDescription[] _fieldDescriptions;

  public ExtractInterfaceCriteria(ClassDescription sourceClassDescription, String pkgName, String interfaceName,
      JavaType[] selectedInterfaces, SourceMethod[] selectedMethods, SourceFieldVariable[] selectedFields)
  {
    super();
    _sourceClassDescription = sourceClassDescription;
    _pkgName = pkgName;
    _interfaceName = interfaceName;
    _selectedInterfaces = selectedInterfaces;

    // Builds one description per selected method and field, keeping input order; both arrays must
    // be non-null because their lengths are read.
    _methodDescriptions = new MethodDescription[selectedMethods.length];
    for (int i = 0; i < selectedMethods.length; i++)
    {
      SourceMethod selectedMethod = selectedMethods[i];
      _methodDescriptions[i] = new MethodDescription(selectedMethod);
    }
    _fieldDescriptions = new FieldDescription[selectedFields.length];
    for (int i = 0; i < selectedFields.length; i++)
    {
      SourceFieldVariable selectedField = selectedFields[i];
      _fieldDescriptions[i] = new FieldDescription(selectedField);
    }
  }

  public String getShortTitle()
  {
    return RefactoringArb.getString(86);
  }

  public int getSearchType()
  {
    return SearchCriteria.TYPE_EXTRACT_INTERFACE;
  }

  public ClassDescription getSourceClassDescription()
  {
    return _sourceClassDescription;
  }

  public String[] getExtractedInterfaceNames()
  {
    // One qualified name per selected interface, in the same order.
    String[] ret = new String[_selectedInterfaces.length];
    for (int i = 0; i < _selectedInterfaces.length; i++)
    {
      JavaType selectedInterface = _selectedInterfaces[i];
      ret[i] = selectedInterface.getQualifiedName();
    }
    return ret;
  }

  public JavaType[] getSelectedInterfaces(JavaProvider javaProvider)
  {
    // The provider is not used; the stored array is returned as is.
    return _selectedInterfaces;
  }

  public SourceMethod[] getSelectedMethods(final JavaProvider javaProvider)
  {
    SourceMethod[] ret = new SourceMethod[_methodDescriptions.length];
    for (int i = 0; i < _methodDescriptions.length; i++)
    {
      MethodDescription methodDescription = _methodDescriptions[i];
      JavaMethod javaMethod = methodDescription.getJavaMethod(javaProvider);
      // The cast requires the resolved method's element to be a SourceMethod; results keep the
      // order of the descriptions.
      ret[i] = (SourceMethod)javaMethod.getSourceElement();
    }
    return ret;
  }

  public SourceFieldVariable[] getSelectedFields(final JavaProvider javaProvider)
  {
    SourceFieldVariable[] ret = new SourceFieldVariable[_fieldDescriptions.length];
    for (int i = 0; i < _fieldDescriptions.length; i++)
    {
      FieldDescription fieldDescription = _fieldDescriptions[i];
      JavaField javaField = fieldDescription.getJavaField(javaProvider);
      // The cast requires the resolved field's element to be a SourceFieldVariable; results keep
      // the order of the descriptions.
      ret[i] = (SourceFieldVariable)javaField.getSourceElement();
    }
    return ret;
  }

  public String getPkgName()
  {
    return _pkgName;
  }

  public String getInterfaceName()
  {
    return _interfaceName;
  }

  public FieldDescription[] getFieldDescriptions()
  {
    return _fieldDescriptions;
  }

  public MethodDescription[] getMethodDescriptions()
  {
    // Returns the stored array itself, so a caller's changes affect this object.
    return _methodDescriptions;
  }

}
