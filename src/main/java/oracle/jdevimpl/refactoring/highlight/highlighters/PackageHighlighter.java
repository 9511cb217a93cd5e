package oracle.jdevimpl.refactoring.highlight.highlighters;

import java.text.MessageFormat;

import oracle.javatools.parser.java.v2.model.JavaPackage;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceImport;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.highlight.HighlightPlugin;

/**
 * Visitor that highlights imports and type usages of a JavaPackage.
 */
final public class PackageHighlighter extends TypeHighlighter {

  // The name of the package.
  private String _packageName;
  // The name of the package followed by a period/dot.
  private String _packageNameDot;

  /**
   * The dotted form keeps "com.foo" from matching "com.foobar" in the prefix tests below.
   */
  public PackageHighlighter(HighlightPlugin highlightPlugin, JavaPackage javaPackage) {
    super(highlightPlugin);
    _packageName = javaPackage.getName();
    _packageNameDot = _packageName + '.';
  }

  // Of the form "org.package.Class" and when resolved will be in the package or one of its subpackages.
  @Override
  protected boolean matches(SourceTypeReference sourceTypeReference) {
    JavaType type = sourceTypeReference.getResolvedType();
    if (type != null) {
        String thatName = type.getPackageName();
        if (_packageName.equals(thatName)) {
          return true;
        } else if (thatName.startsWith(_packageNameDot)) {
          return true;
        }
    }
    return false;
  }

  protected void whenEnterImportDeclaration(SourceImport sourceImport) {
     // Static imports are skipped. Only type and on-demand imports are checked.
     if (!sourceImport.isStatic()) {
      String name = sourceImport.getName();
      // Matches "com.foo.X" and "com.foo.*", and also subpackage imports such as "com.foo.bar.Y".
      if (name.startsWith(_packageNameDot)) {
          String tooltip = MessageFormat.format(RefactoringArb.getString(362), new Object[] { _packageName });
          this.highlight(sourceImport.getNameElement(), tooltip);
      }
    }
  }


}
