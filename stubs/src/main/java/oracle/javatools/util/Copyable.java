/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.util;

/**
 * An object that copies its state into another instance.
 */
public interface Copyable {
  /**
   * Copies this object's state into target, or into a new instance when target is null, and
   * returns the copy.
   */
  Object copyTo(Object target);
}
