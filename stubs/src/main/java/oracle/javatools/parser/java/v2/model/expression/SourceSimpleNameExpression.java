/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser.java.v2.model.expression;

import oracle.javatools.parser.java.v2.model.SourceHasName;
import oracle.javatools.parser.java.v2.model.SourceName;

public interface SourceSimpleNameExpression extends SourceExpression, SourceHasName {
  String getName();

  SourceName getNameElement();

  void setName(String name);
}
