/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser.java.v2.internal.symbol.expr;

import oracle.javatools.parser.java.v2.model.expression.SourceExpression;

/**
 * A parenthesized expression (kind 61).
 */
public interface WrapperExpr extends SourceExpression {
}
