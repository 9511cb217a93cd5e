/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser.java.v2.model.statement;

import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;

/**
 * A case or default label (kind 23).
 */
public interface SourceSwitchLabel extends SourceElement {
  /** The case expression, or null for default. */
  SourceExpression getExpression();

  SourceSwitchStatement getOwningSwitch();
}
