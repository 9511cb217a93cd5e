/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.jdeveloper.usage;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * The usage search's strings, read by number from UsageArb.properties beside this class.
 */
public final class UsageArb
{
  private static final Properties STRINGS = load();

  private UsageArb()
  {
  }

  public static String getString(int key)
  {
    return STRINGS.getProperty(Integer.toString(key));
  }

  public static String format(int key, Object... arguments)
  {
    return MessageFormat.format(getString(key), arguments);
  }

  private static Properties load()
  {
    Properties properties = new Properties();
    try (InputStream in = UsageArb.class.getResourceAsStream("UsageArb.properties"))
    {
      if (in != null)
        properties.load(in);
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
    return properties;
  }
}
