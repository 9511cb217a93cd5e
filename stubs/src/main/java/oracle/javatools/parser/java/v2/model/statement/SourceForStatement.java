/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser.java.v2.model.statement;

import java.util.Collection;
import oracle.javatools.parser.java.v2.model.SourceLocalVariableDeclaration;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;

public interface SourceForStatement extends SourceStatement {
  /** 0 for with expression initializations, 1 for with a variable declaration, 2 for-each. */
  int getForType();

  Collection getForInitializations();

  SourceLocalVariableDeclaration getForVariableDeclaration();

  /** The condition, or null when there is none. */
  SourceExpression getForConditional();

  /** The iterated expression of a for-each. */
  SourceExpression getForCollection();

  Collection getForUpdates();

  SourceStatement getPrimaryClause();
}
