/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.marshal;

/**
 * Unchecked marker thrown by accessors that must not be treated as persistent properties.
 */
public class TransientMarker extends RuntimeException {
  public TransientMarker() {
    super();
  }
}
