/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.util;

/**
 * Thrown when a required argument is null.
 */
public class NullArgumentException extends IllegalArgumentException {
  public NullArgumentException(String message) {
    super(message);
  }
}
