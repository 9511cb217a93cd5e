package oracle.jdevimpl.refactoring.util;

/**
 * Thrown to abort a refactoring operation; the caller reverses the changes made so far.
 * It is unchecked, so it passes through the command and handler interfaces.
 */
public class AbortedOperationException extends RuntimeException
{
  public AbortedOperationException()
  {
    super();
  }

  public AbortedOperationException(String message)
  {
    super(message);
  }
}
