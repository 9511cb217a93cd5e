/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.buffer;

/**
 * Thrown when text is read through a view whose buffer has changed underneath it.
 */
public class ExpiredTextBufferException extends RuntimeException
{
  public ExpiredTextBufferException()
  {
  }

  public ExpiredTextBufferException(String message)
  {
    super(message);
  }
}
