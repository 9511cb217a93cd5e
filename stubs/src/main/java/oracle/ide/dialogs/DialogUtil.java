/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.dialogs;

import oracle.ide.Context;
import oracle.ide.net.URLChooser;

/**
 * Helpers for the host's dialogs.
 */
public class DialogUtil {
  public static URLChooser newURLChooser(Context context) {
    URLChooser chooser = new URLChooser();
    initURLChooser(chooser, context);
    return chooser;
  }

  /** Sets up a chooser for the context. This host's chooser needs nothing more. */
  public static void initURLChooser(URLChooser chooser, Context context) {
  }
}
