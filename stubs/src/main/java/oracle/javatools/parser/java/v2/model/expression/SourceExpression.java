/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser.java.v2.model.expression;

import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceElement;

/**
 * An expression. Every expression kind lies in 46..62.
 */
public interface SourceExpression extends SourceElement {
  /** The operator of an assignment, infix or unary expression (see NUMBERS.md). */
  int getOperatorCode();

  JavaType getResolvedType();

  /** What a name or field access resolves to: a class, field, variable or method. */
  JavaHasType getResolvedObject();

  /** The element this expression stands for. */
  SourceElement getSourceElement();
}
