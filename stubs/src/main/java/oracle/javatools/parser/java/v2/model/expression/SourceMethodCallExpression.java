/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser.java.v2.model.expression;

import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.SourceName;

public interface SourceMethodCallExpression extends SourceInvokeExpression {
  String getName();

  SourceName getNameElement();

  void setName(String name);

  /** What the qualifier resolves to, or null. */
  JavaHasType getResolvedLhs();
}
