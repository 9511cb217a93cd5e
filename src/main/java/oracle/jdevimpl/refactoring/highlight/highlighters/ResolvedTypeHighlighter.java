package oracle.jdevimpl.refactoring.highlight.highlighters;

import java.text.MessageFormat;

import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceImport;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceName;
import oracle.javatools.parser.java.v2.model.SourceTypeParameter;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.javatools.parser.java.v2.model.expression.SourceSimpleNameExpression;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.highlight.HighlightPlugin;

/**
  This visitor is responsible for highlighting every reference type that
  its class fields have been correctly resolved to be the one that is
  being searched for. <p>

  The highlight feature both highlights for regular usages of a type and
  its import declarations.<p>
*/
final public class ResolvedTypeHighlighter extends TypeHighlighter {

  // The searched Java types.
  private JavaType[] _javaTypes;
  // The name of the searched Java types.
  private String[] _shortNames;

  public ResolvedTypeHighlighter(HighlightPlugin highlightPlugin, JavaType javaType) {
    this(highlightPlugin, new JavaType[] { javaType });
  }

  public ResolvedTypeHighlighter(HighlightPlugin highlightPlugin, JavaType[] javaTypes) {
    super(highlightPlugin);
    _javaTypes = javaTypes;
    // _shortNames is indexed in parallel with _javaTypes.
    _shortNames = new String[javaTypes.length];
    for (int i=0; i < javaTypes.length; i++) {
      JavaType javaType = javaTypes[i];
      _shortNames[i] = javaType.getName();
      if (javaType.isArray()) {
          // Strips array brackets, so "Foo[]" becomes "Foo", the text found at a use site. A name
          // that starts with "[" is kept whole.
          int arrayP = _shortNames[i].indexOf("[");
          if (arrayP > 0) {
              _shortNames[i] = _shortNames[i].substring(0, arrayP);
          }
      }
    }
  }

  @Override
  protected boolean matches(SourceTypeReference sourceTypeReference) {
    String name = sourceTypeReference.getName();
    for (String shortName:_shortNames) {
      // Text filter before resolution. Both "Foo" and "p.Foo" pass for "Foo"; "BarFoo" also passes
      // but then fails the resolved-type test.
      if (name.endsWith(shortName)) {
        JavaType resolvedType = sourceTypeReference.getResolvedType();
        if (resolvedType != null && matches(resolvedType)) {
          return true;
        }
      }
    }
    return false;
  }


  // Match an array of base types and the parameterized types.
  private boolean matches(JavaType resolvedType) {
    // Both sides are reduced to the base component and the erasure, so "Foo[][]" matches "Foo" and
    // "List<String>" matches "List".
    if (resolvedType.isArray()) {
      resolvedType = resolvedType.getBaseComponentType();
    }
    if (resolvedType.hasTypeParameters()) {
      resolvedType = resolvedType.getTypeErasure();
    }
    for (JavaType javaType:_javaTypes) {
      if (javaType.isArray()) {
        javaType = javaType.getBaseComponentType();
      }
      if (javaType.hasTypeParameters()) {
        javaType = javaType.getTypeErasure();
      }
      if (javaType.equals(resolvedType)) {
        return true;
      }
    }
    return false;
  }


  /**
    Visitor method that applies specifically to constructors.
    @param sourceMethod the "SourceElement" to visit.
  */
  protected void whenEnterConstructorDeclaration(SourceMethod sourceMethod) {
    JavaClass owningClass = sourceMethod.getOwningClass();
    // A constructor is highlighted when its owning class is one of the searched types.
    if (matches(owningClass)) {
      SourceName nameElement = sourceMethod.getNameElement();
      String tooltip = MessageFormat.format(RefactoringArb.getString(366), new Object[] { owningClass.getQualifiedName() });
      this.highlight(nameElement, tooltip);
    }
  }

  /**
    Visitor method that applies specifically to classes.
    @param sourceClass the "SourceElement" to visit.
  */
  protected void whenEnterClass(SourceClass sourceClass) {
    if (matches(sourceClass)) {
      SourceName nameElement = sourceClass.getNameElement();
      String tooltip = MessageFormat.format(RefactoringArb.getString(188), new Object[] {  sourceClass.getQualifiedName()});
      this.highlight(nameElement, tooltip);
    }
  }

  protected void whenEnterImportDeclaration(SourceImport sourceImport) {
    this.checkImportDeclaration(sourceImport, _javaTypes);
  }

  protected void whenEnterSimpleNameExpression(SourceSimpleNameExpression sourceSimpleNameExpression) {
    JavaHasType resolvedObject = sourceSimpleNameExpression.getResolvedObject();
    if (resolvedObject != null) {
      // Only resolved classes are highlighted. Every other element kind falls through to default.
      switch (resolvedObject.getElementKind()) {
        // Element kind of a class.
        case 3: {
          JavaClass javaClass = (JavaClass) resolvedObject;
          if (matches(javaClass)) {
            String message = MessageFormat.format(RefactoringArb.getString(362), new Object[] { javaClass.getQualifiedName() });
            this.highlight(sourceSimpleNameExpression, message);
          }
          break;
        }
        default:
          break;
      }
    }
  }

  protected void whenEnterTypeParameter(SourceTypeParameter sourceTypeParam) {

    // Type parameter, match on the type.
    if (matches(sourceTypeParam)) {
      String message = MessageFormat.format(RefactoringArb.getString(362), new Object[] { sourceTypeParam.getQualifiedName() });
      this.highlight(sourceTypeParam, message);
    }
  }
}
