/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.jdevimpl.runner.debug;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Strings of the debugger by number, read from DbgArb.properties beside this class. */
public final class DbgArb {
  private static final Properties _strings = new Properties();

  static {
    try (InputStream in = DbgArb.class.getResourceAsStream("DbgArb.properties")) {
      if (in != null) {
        _strings.load(in);
      }
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private DbgArb() {
  }

  public static String getString(int id) {
    return _strings.getProperty(String.valueOf(id));
  }
}
