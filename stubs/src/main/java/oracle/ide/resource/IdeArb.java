/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.resource;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

/** Strings of the host IDE by number, read from IdeArb.properties beside this class. */
public final class IdeArb {
  private static final Properties _strings = new Properties();

  static {
    try (InputStream in = IdeArb.class.getResourceAsStream("IdeArb.properties")) {
      if (in != null) {
        _strings.load(in);
      }
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private IdeArb() {
  }

  public static String getString(int id) {
    return _strings.getProperty(String.valueOf(id));
  }

  /** The string as a MessageFormat pattern filled with the arguments. */
  public static String format(int id, Object... args) {
    return MessageFormat.format(getString(id), args);
  }
}
