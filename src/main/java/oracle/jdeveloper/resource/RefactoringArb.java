package oracle.jdeveloper.resource;

import java.awt.image.BufferedImage;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import java.net.URL;

import java.nio.charset.StandardCharsets;

import java.text.MessageFormat;

import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The refactoring strings, read by number. They live in RefactoringArb.properties beside this
 * class, keyed by the number written in decimal. Labels keep the '&' that marks their mnemonic,
 * and MessageFormat patterns keep their {0} arguments.
 * <p>
 * The entry of an icon number names an image file. getIcon loads that image from beside this
 * class, or gives a blank 16x16 icon when the image is not shipped.
 * <p>
 * The single instance stands for the bundle where an API takes a resource class and a number,
 * such as an action's icon key.
 */
public final class RefactoringArb
{
  private static final String PROPERTIES = "RefactoringArb.properties";
  private static final int ICON_SIZE = 16;

  private static final RefactoringArb INSTANCE = new RefactoringArb();

  private final Properties _entries = new Properties();
  private final Map<String, Icon> _icons = new HashMap<String, Icon>();

  private RefactoringArb()
  {
    InputStream in = RefactoringArb.class.getResourceAsStream(PROPERTIES);
    if (in == null)
      throw new MissingResourceException("Missing " + PROPERTIES,
                                         RefactoringArb.class.getName(), "");
    try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8))
    {
      _entries.load(reader);
    }
    catch (IOException e)
    {
      throw new IllegalStateException("Cannot read " + PROPERTIES, e);
    }
  }

  public static RefactoringArb getInstance()
  {
    return INSTANCE;
  }

  /**
   * The text of entry <code>key</code>, as written in the properties file.
   * @throws MissingResourceException when there is no such entry.
   */
  public static String getString(int key)
  {
    return INSTANCE.getEntry(String.valueOf(key));
  }

  /**
   * Entry <code>key</code> used as a MessageFormat pattern and filled with the arguments.
   */
  public static String format(int key, Object... args)
  {
    return MessageFormat.format(getString(key), args);
  }

  /**
   * The icon of entry <code>key</code>; a blank placeholder when its image is not shipped.
   */
  public static Icon getIcon(int key)
  {
    return INSTANCE.getIconEntry(String.valueOf(key));
  }

  private String getEntry(String key)
  {
    String value = _entries.getProperty(key);
    if (value == null)
      throw new MissingResourceException("No refactoring string " + key,
                                         RefactoringArb.class.getName(), key);
    return value;
  }

  private synchronized Icon getIconEntry(String key)
  {
    Icon icon = _icons.get(key);
    if (icon == null)
    {
      String name = getEntry(key);
      URL url = RefactoringArb.class.getResource(name);
      icon = (url != null) ? new ImageIcon(url) : createBlankIcon();
      _icons.put(key, icon);
    }
    return icon;
  }

  private static Icon createBlankIcon()
  {
    return new ImageIcon(new BufferedImage(ICON_SIZE, ICON_SIZE,
                                           BufferedImage.TYPE_INT_ARGB));
  }
}
