/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.jdevimpl.runner.debug;

import java.io.File;
import java.net.URL;

import oracle.ide.net.URLFactory;

/** The file in the user's settings folder where the debugger saves its breakpoints. */
public final class SavedBreakpoints {
  private static final String FILE_NAME = "breakpoints.xml";

  private SavedBreakpoints() {
  }

  public static URL getXMLURL() {
    File folder = new File(System.getProperty("user.home"), ".ide");
    return URLFactory.newFileURL(new File(folder, FILE_NAME));
  }
}
