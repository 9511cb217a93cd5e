/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser.java.v2.model.statement;

import java.util.List;

public interface SourceTryStatement extends SourceStatement {
  SourceStatement getPrimaryClause();

  List<SourceCatchClause> getCatchClauses();

  SourceFinallyClause getFinallyClause();
}
