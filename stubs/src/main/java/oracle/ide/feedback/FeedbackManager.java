/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.feedback;

/** Reports unexpected exceptions; here to standard error. */
public final class FeedbackManager {
  private FeedbackManager() {
  }

  public static void reportException(Throwable t) {
    reportException(null, t);
  }

  public static void reportException(String message, Throwable t) {
    if (message != null) {
      System.err.println(message);
    }
    t.printStackTrace();
  }
}
