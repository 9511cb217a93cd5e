/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser.java.v2.model.expression;

import oracle.javatools.parser.java.v2.model.JavaMethod;

/**
 * A method call or class creation.
 */
public interface SourceInvokeExpression extends SourceExpression {
  SourceListExpression getArgumentList();

  int getArgumentCount();

  SourceExpression getArgumentAt(int index);

  JavaMethod getResolvedMethod();

  /** The qualifier before the dot, or null. */
  SourceExpression getLhsOperand();

  void setLhsOperand(SourceExpression lhs);
}
