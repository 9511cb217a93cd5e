package oracle.jdevimpl.refactoring.highlight.highlighters;

import java.text.MessageFormat;

import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceImport;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.highlight.HighlightPlugin;
import oracle.jdevimpl.refactoring.util.Visitor;

/**
  This visitor doesn't highlight anything, but provides some reusable
  logic for several specific highlighters.
*/
class DefaultHighlighter extends Visitor {

  // The object providing the implementation that receives the highlight event.
  private HighlightPlugin _highlightPlugin;

  /**
     Instantiate the highlighter with the highlighter highlight implementation.

     @param highlightPlugin the highlighter implementation.
  */
  protected DefaultHighlighter(HighlightPlugin highlightPlugin) {
    _highlightPlugin = highlightPlugin;
  }

  /**
     Called by this class and its subclasses to notify the highlight implementation
     to perform the highlight.

     @param sourceElement the source element that is being highlighted.
     @param tooltip the string message to display for the tool tip.
  */
  protected void highlight(SourceElement sourceElement,
                           String tooltip) {
    _highlightPlugin.highlight(sourceElement, tooltip);
  }

  //  Highlights the import if it names one of the given types or, for an
  //  on-demand import (ending in ".*"), the package of one of them.
  protected void checkImportDeclaration(SourceImport sourceImport, JavaType[] javaTypes) {
    JavaType matchedType = null;
    String name = sourceImport.getName();
    if (name.endsWith("*")) {
      // Drops the trailing ".*", so "java.util.*" gives "java.util". This assumes the wildcard
      // follows a dot.
      String importedPkg = name.substring(0, (name.length() - 2));
      // The search stops at the first match, so only that type names the tooltip.
      for (int i = 0; (matchedType == null && i < javaTypes.length); i++) {
         JavaType javaType = javaTypes[i];
         String packageName = javaType.getPackageName();
         if (packageName.equals(importedPkg)) {
           matchedType = javaType;
         }
      }
    } else {
      for (int i = 0; (matchedType == null && i < javaTypes.length); i++) {
         JavaType javaType = javaTypes[i];
         // Single-type imports need the exact qualified name. An import of a different type in the
         // same package does not match.
         if (javaType.getQualifiedName().equals(name)) {
           matchedType = javaType;
         }
      }
    }
    // An import gets at most one highlight, even when several searched types match it.
    if (matchedType != null) {
        String message = MessageFormat.format(RefactoringArb.getString(189), new Object[] { matchedType.getQualifiedName() });
        this.highlight(sourceImport.getNameElement(), message);
    }
  }
}
