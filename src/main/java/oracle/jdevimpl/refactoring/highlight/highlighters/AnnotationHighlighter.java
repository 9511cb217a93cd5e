package oracle.jdevimpl.refactoring.highlight.highlighters;

import java.text.MessageFormat;

import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceAnnotation;
import oracle.javatools.parser.java.v2.model.SourceName;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.highlight.HighlightPlugin;

final public class AnnotationHighlighter extends DefaultHighlighter {

  // The searched Java type, say AD, and its leaf and qualified names.
  private JavaType _javaType;
  private String _name;
  private String _qualifiedName;

  public AnnotationHighlighter(HighlightPlugin highlightPlugin,
                               JavaType javaType) {
    super(highlightPlugin);
    _javaType = javaType;
    _name = _javaType.getName();
    _qualifiedName = _javaType.getQualifiedName();
  }

  // Visit all annotations of the source file and determine if
  // the annotation resolves (shallow resolve) to (AD)
  protected void whenEnterAnnotation(SourceAnnotation sourceAnnotation) {
    String name = sourceAnnotation.getName();
    // Text filter before resolving, so only names that end with the leaf name are
    // resolved. A qualified use such as "p.AD" passes it.
    if (name.endsWith(_name)) {
      JavaType resolvedType = sourceAnnotation.getResolvedType();
      // equals is called on the searched type, so an annotation that fails to resolve (null) is
      // simply skipped.
      if (_javaType.equals(resolvedType)) {
        SourceName nameElement = sourceAnnotation.getNameElement();
        String message = MessageFormat.format(RefactoringArb.getString(362), new Object[] { _qualifiedName });
        this.highlight(nameElement, message);
      }
    }
  }
}
