/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser.java.v2.model.expression;

import oracle.javatools.parser.java.v2.model.SourceHasName;
import oracle.javatools.parser.java.v2.model.SourceName;

/**
 * A qualified name or field access: lhs.name.
 */
public interface SourceDotExpression extends SourceExpression, SourceHasName {
  SourceExpression getLhsOperand();

  String getName();

  SourceName getNameElement();
}
