/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.log;

/**
 * What holds log pages: the LogManager. A page whose owner becomes null has been closed.
 */
public interface LogOwner {
}
