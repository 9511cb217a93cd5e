/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.exception;

/** Thrown by a listener that vetoes a change. */
public class ChangeVetoException extends Exception {
}
