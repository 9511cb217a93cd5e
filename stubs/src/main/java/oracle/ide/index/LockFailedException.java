/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.index;

/**
 * Thrown when an index cannot be locked.
 */
public class LockFailedException extends Exception
{
  public LockFailedException(String message)
  {
    super(message);
  }
}
