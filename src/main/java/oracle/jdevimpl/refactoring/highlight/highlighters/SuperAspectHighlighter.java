package oracle.jdevimpl.refactoring.highlight.highlighters;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashSet;

import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaField;
import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceInterfacesClause;
import oracle.javatools.parser.java.v2.model.SourceLocalVariable;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceName;
import oracle.javatools.parser.java.v2.model.SourceSuperclassClause;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.javatools.parser.java.v2.model.expression.SourceAssignmentExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceDotExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceMethodCallExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceSimpleNameExpression;
import oracle.javatools.parser.java.v2.model.statement.SourceReturnStatement;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.highlight.HighlightPlugin;
import oracle.jdevimpl.refactoring.jotpatch.Patch;

/**
 * Highlights where the java type is used as the super type: members that override or call super
 * type members, field accesses, conversions of a java type value into a super type slot, and
 * extends or implements clauses that name the super type.
 */
public final class SuperAspectHighlighter extends DefaultHighlighter {
  public SuperAspectHighlighter(final HighlightPlugin plugin,
                                final JavaType javaType, final JavaType st) {
    super(plugin);
    _javaType = javaType;
    _superType = st;
    // Holds bare names only, so overloads collapse into one entry and a field and a method with
    // the same name share it. It is only a cheap filter; every hit is resolved again before
    // highlighting.
    _superTypeMemberNames = new HashSet<String>();
    Collection<JavaMethod> methods = st.getMethods();
    for (JavaMethod jm : methods) {
      String name = jm.getName();
      _superTypeMemberNames.add(name);
    }
    Collection<JavaField> fields = st.getFields();
    for (JavaField field : fields) {
      String name = field.getName();
      _superTypeMemberNames.add(name);
    }
  }  
  protected void whenEnterMethodDeclaration (final SourceMethod sm) {
    String methodName = sm.getName();
    if (_superTypeMemberNames.contains(methodName)) {
      // The name filter alone would match any overload, so the exact signature is looked up in the
      // super type.
      JavaType[] parameterTypes = Patch.getParameterTypes(sm);
      JavaMethod declaredMethod = _superType.getMethod(methodName, parameterTypes);
      if (declaredMethod != null) {
        SourceName nameElement = sm.getNameElement();
        String fullMethodName = Util.getFullMethodName(declaredMethod, false, false, false);
        String tooltip = MessageFormat.format(RefactoringArb.getString(363),
                                              _superType.getQualifiedName(), fullMethodName);
        highlight(nameElement, tooltip);
      }
    }
  }
  protected void whenEnterMethodCallExpression (final SourceMethodCallExpression smce) {
    String methodName = smce.getName();
    if (_superTypeMemberNames.contains(methodName)) {
      JavaMethod resolvedMethod = smce.getResolvedMethod();
      if (resolvedMethod != null) {
        JavaType[] parameterTypes = resolvedMethod.getParameterTypes();
        JavaMethod superMethod = _superType.getMethod(resolvedMethod.getName(), parameterTypes);
        if (superMethod != null) {
          JavaClass owningClass = superMethod.getOwningClass();
          String owningClassName = owningClass.getQualifiedName();
          // Methods declared on java.lang.Object, such as toString, are skipped because every type
          // has them and calling them does not depend on the super type.
          if (!"java.lang.Object".equals(owningClassName)) {
            SourceName nameElement = smce.getNameElement();
            highlightUsedAs(nameElement);
          }
        } else {
          // The super type has no method with this signature. Instead, each argument is checked to
          // see whether it passes a java type value into a parameter that also accepts the super
          // type.
          for (int i = 0; i < parameterTypes.length; ++i) {
            JavaType parameterType = parameterTypes[i];
            if (parameterType != null) {
              String parameterTypeName = parameterType.getQualifiedName();
              // skip java.lang.Object as the java type will not be used as
              // an Object in the super type
              if (!"java.lang.Object".equals(parameterTypeName)) {
                // The parameter must accept the super type; an argument is then highlighted only
                // if its own type is the java type or a subtype of it.
                if (parameterType.isAssignableFrom(_superType)) {
                  SourceExpression argumentAt = smce.getArgumentAt(i);
                  if (argumentAt != null) {
                    JavaType argType = argumentAt.getResolvedType();
                    if (argType != null) {
                      String fqArgTypeName = argType.getQualifiedName();
                      // skip null 'types' since the java type will definitely
                      // not be used as any object in the supertype
                      if (!"null".equals(fqArgTypeName)) {
                        if (_javaType.isAssignableFrom(argType)) {
                          // highlight the argument
                          highlightUsedAs(argumentAt);
                        }  
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }  
  }
  protected void whenEnterAssignmentExpression (final SourceAssignmentExpression sae) {
    SourceExpression assignTo = sae.getFirstOperand();
    JavaType assignToType = assignTo.getResolvedType();
    SourceExpression assignedFrom = sae.getSecondOperand();
    checkAssign(assignToType, assignedFrom);
  }
  protected void whenEnterLocalVariable (final SourceLocalVariable slv) {
    // assumes declaration <type> <variable> = <initializer>
    JavaType assignToType = slv.getResolvedType();
    SourceExpression assignedFrom = slv.getInitializer();
    checkAssign(assignToType, assignedFrom);
  }
  protected void whenEnterReturnStatement (final SourceReturnStatement srs) {
    // The returned value is checked against the declared return type of the enclosing method. A
    // return from a lambda is skipped, as the lambda's return type is not known here.
    SourceMethod sourceMethod = Patch.getReturnedMethod(srs);
    if (sourceMethod == null) {
      return;
    }
    JavaType returnType = sourceMethod.getReturnType();
    SourceExpression returnedExpression = srs.getExpression();
    checkAssign(returnType, returnedExpression);
  }
  protected void whenEnterDotExpression (final SourceDotExpression sde) {
    String dotName = sde.getName();
    if (_superTypeMemberNames.contains(dotName)) {
      JavaHasType resolvedObject = sde.getResolvedObject();
      if (resolvedObject instanceof JavaField) {
        JavaField javaField = (JavaField)resolvedObject;
        JavaClass owningClass = javaField.getOwningClass();
        if (owningClass != null) {
          // The field must be declared in the super type or in one of its own supertypes. A field
          // that only the java type declares is not highlighted.
          if (owningClass.isAssignableFrom(_superType)) {
            highlightUsedAs(sde);
          }  
        }
      }
    }
  }  
  protected void whenEnterSimpleNameExpression (final SourceSimpleNameExpression sme) {
    String dotName = sme.getName();
    if (_superTypeMemberNames.contains(dotName)) {
      JavaHasType resolvedObject = sme.getResolvedObject();
      if (resolvedObject instanceof JavaField) {
        JavaField javaField = (JavaField)resolvedObject;
        JavaClass owningClass = javaField.getOwningClass();
        if (owningClass != null) {
          if (owningClass.isAssignableFrom(_superType)) {
            highlightUsedAs(sme);
          }  
        }
      }
    }
  }  
  /**
   * Highlights a java type value that is converted into a slot which accepts the super type and is
   * not java.lang.Object. A null target type or source
   * is ignored, as with a local that has no initializer or a bare return.
   */
  private void checkAssign (final JavaType assignToType, final SourceExpression assignedFrom) {
    if (assignToType != null && assignedFrom != null) {
      if (assignToType.isAssignableFrom(_superType)) {
        // would accept an instance of superType, so this assignment should be
        // considered if either assignTo or assignedFrom is an instance of 
        // javaType; as for arguments, an Object slot does not use the super type
        if (!"java.lang.Object".equals(assignToType.getQualifiedName())) {
          JavaType assignedFromType = assignedFrom.getResolvedType();
          if (assignedFromType != null) {
            if (_javaType.isAssignableFrom(assignedFromType)) {
              // means that the assignment is from javaType to superType
              highlightUsedAs(assignedFrom);
              // no point in recursing into children, so skip
              skipChildren();
            }
          }
        }
      }
    }
  }
  /**
   * The message is filled with the simple names of the java type and the super type, in that
   * order.
   */
  private void highlightUsedAs(final SourceElement sm) {
    String tooltip = MessageFormat.format(RefactoringArb.getString(364),
                                          _javaType.getName(), _superType.getName());
    highlight(sm, tooltip);
  }
  
  @Override
  protected void whenEnterInterfacesClause (final SourceInterfacesClause sic) {
    Collection<SourceTypeReference> sourceInterfaces = sic.getSourceInterfaces();
    for (SourceTypeReference typeRef : sourceInterfaces) {
      JavaType javaType = typeRef.getResolvedType();
      // An unresolved reference is null and never equals the super type, so it is not highlighted.
      if (_superType.equals(javaType)) {
        String tooltip = MessageFormat.format(RefactoringArb.getString(367), _superType.getName());
        highlight(typeRef.getNameElement(), tooltip);
      }
    }
  }

  @Override
  protected void whenEnterSuperclassClause (final SourceSuperclassClause ssc) {
    SourceTypeReference typeRef = ssc.getSourceSuperclass();
    JavaType javaType = typeRef.getResolvedType();
    if (_superType.equals(javaType)) {
      String tooltip = MessageFormat.format(RefactoringArb.getString(368), _superType.getName());
      highlight(typeRef.getNameElement(), tooltip);
    }
  }
  
  /** The java type for which the aspects are being searched. */
  private JavaType _javaType;
  /** The super type whose uses need to be discovered. */
  private JavaType _superType;
  /** The set of all methods and fields in the super type. */
  private HashSet<String> _superTypeMemberNames;
}
