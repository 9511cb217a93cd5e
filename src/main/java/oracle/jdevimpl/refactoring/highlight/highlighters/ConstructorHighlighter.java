/*
 * Highlights the uses and the declaration of one searched constructor. For each "new" expression
 * whose resolved constructor equals the searched one, the type reference is highlighted. For the
 * matching constructor declaration, its name is highlighted. Both tooltips embed a method name
 * formatted once at construction and go to the plugin through the base class.
 */
package oracle.jdevimpl.refactoring.highlight.highlighters;

import java.text.MessageFormat;

import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceName;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.javatools.parser.java.v2.model.expression.SourceNewClassExpression;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.highlight.HighlightPlugin;

final public class ConstructorHighlighter extends DefaultHighlighter {
  private String _fullMethodName;
  private JavaMethod _searchedMethod;

  public ConstructorHighlighter(HighlightPlugin highlightPlugin, JavaMethod searchedMethod) {
    super(highlightPlugin);
    _searchedMethod = searchedMethod;
    // Formatted once here, so every match reuses the same text instead of rebuilding it.
    _fullMethodName = Util.getFullMethodName(_searchedMethod, false, false, false);
  }

  /**
   * Get all Class Instance Creator Expressions
   * in the AST and if any of them matches the
   * method being searched for then highlight it.
   * @param sourceClassCreatorExpression
   */
  protected void whenEnterClassCreatorExpression(SourceNewClassExpression sourceClassCreatorExpression) {
      JavaMethod resolvedMethod = sourceClassCreatorExpression.getResolvedMethod();
      // Calling equals on the searched method means an unresolved expression, where resolvedMethod
      // is null, just fails to match instead of throwing.
      if (_searchedMethod.equals(resolvedMethod)) {
          // Only the type name after "new" is marked, not the whole expression or its arguments.
          SourceTypeReference sourceType = sourceClassCreatorExpression.getSourceType();
          String tooltip = MessageFormat.format(RefactoringArb.getString(187), new Object[] { _fullMethodName });;
          this.highlight(sourceType, tooltip);
      }
  }

  /**
    Visitor method that applies specifically to constructors.
    @param sourceMethod the "SourceElement" to visit.
  */
  protected void whenEnterConstructorDeclaration(SourceMethod sourceMethod) {
      // The declaration node is compared with the searched method directly, with no resolution
      // step.
      if (_searchedMethod.equals(sourceMethod)) {
          SourceName nameElement = sourceMethod.getNameElement();
          String tooltip = MessageFormat.format(RefactoringArb.getString(188), new Object[] { _fullMethodName });;
          this.highlight(nameElement, tooltip);
      }
  }

}
