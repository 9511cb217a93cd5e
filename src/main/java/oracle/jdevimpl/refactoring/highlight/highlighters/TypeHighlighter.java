package oracle.jdevimpl.refactoring.highlight.highlighters;

import java.text.MessageFormat;

import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.highlight.HighlightPlugin;

/** A high level highlighter which highlights the use of a given search type. */
abstract class TypeHighlighter extends DefaultHighlighter {
  public TypeHighlighter(HighlightPlugin plugin) {
    super(plugin);
  }
  /** Returns true if the given source type matches the target type. */
  protected abstract boolean matches(SourceTypeReference sourceType);
  /** When a source type is found. */
  private void whenSourceType (final SourceTypeReference sourceType) {
    if (matches(sourceType)) {
      SourceElement se = sourceType;
      JavaType resolvedType = sourceType.getResolvedType();
      if (resolvedType != null) {
        // For String[], the tooltip names java.lang.String and only the name is highlighted, not
        // the brackets.
        if (resolvedType.isArray()) {
          // if array, indicate the underlying base type and not the
          // entire array
          resolvedType = resolvedType.getBaseComponentType();
          se = sourceType.getNameElement();
        }
      }  
      if (resolvedType != null) {
        // For List<String>, the tooltip names java.util.List and the type arguments are left
        // unhighlighted.
        if (resolvedType.hasTypeParameters()) {
          // if this is a parameterized type, use its erasure and highlight
          // only the name of the type reference
          resolvedType = resolvedType.getTypeErasure();
          se = sourceType.getNameElement();
        }
      }  
      String typeName;
      // An unresolved reference falls back to the name as written in the source.
      if (resolvedType == null) {
        typeName = sourceType.getName();
      } else {
        typeName = resolvedType.getQualifiedName();
      }  
      String tooltip = MessageFormat.format(
        RefactoringArb.getString(362),
        new Object[] {typeName});
      highlight(se, tooltip);
    }
  }
  /**
   * Called when a type reference is entered; highlights it if it matches.
   * @param sourceType SourceTypeReference
   */
  protected void whenEnterTypeRef (final SourceTypeReference sourceType) {
    whenSourceType(sourceType);
  }
}
