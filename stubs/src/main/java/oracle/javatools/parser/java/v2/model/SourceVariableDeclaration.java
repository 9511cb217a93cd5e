/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser.java.v2.model;

import java.util.List;

/** A declaration of one or more variables sharing a type and modifiers. */
public interface SourceVariableDeclaration extends SourceHasModifiers {

    List<SourceVariable> getVariables();
}
