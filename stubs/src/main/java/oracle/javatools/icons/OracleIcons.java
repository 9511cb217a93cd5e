/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.icons;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * Icons by file name ("class.png", "method.png", ...). An icon found on the class path beside this
 * class is used; any other name gets a blank 16x16 placeholder. One instance per name.
 */
public class OracleIcons {
  private static final Map<String, ImageIcon> _icons = new HashMap<String, ImageIcon>();

  private OracleIcons() {
  }

  public static synchronized ImageIcon getIcon(String name) {
    ImageIcon icon = _icons.get(name);
    if (icon == null) {
      URL url = OracleIcons.class.getResource(name);
      if (url != null) {
        icon = new ImageIcon(url);
      } else {
        icon = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
      }
      icon.setDescription(name);
      _icons.put(name, icon);
    }
    return icon;
  }
}
