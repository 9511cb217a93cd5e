/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser.java.v2.model;

import oracle.javatools.parser.java.v2.model.expression.SourceExpression;

/** A field, local variable, parameter or catch variable. */
public interface SourceVariable extends SourceHasModifiers, SourceHasName, JavaVariable {

    SourceTypeReference getSourceType();

    void setSourceType(SourceTypeReference sourceType);

    SourceExpression getInitializer();

    SourceVariableDeclaration getOwningDeclaration();
}
