/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser.java.v2.model.expression;

/**
 * An assignment (kind 48); the operator code 6 is a plain "=".
 */
public interface SourceAssignmentExpression extends SourceExpression {
  SourceExpression getFirstOperand();

  SourceExpression getSecondOperand();
}
