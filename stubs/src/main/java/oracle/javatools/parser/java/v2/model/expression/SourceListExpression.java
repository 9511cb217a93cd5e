/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser.java.v2.model.expression;

/**
 * A list of expressions (kind 51): arguments, or a for loop's initializations or updates.
 */
public interface SourceListExpression extends SourceExpression {
}
