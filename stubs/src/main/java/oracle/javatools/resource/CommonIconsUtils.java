/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.resource;

import javax.swing.Icon;
import javax.swing.UIManager;

import oracle.javatools.icons.OracleIcons;

/**
 * The look and feel's message icons, with blank placeholders where it has none.
 */
public class CommonIconsUtils {
  private CommonIconsUtils() {
  }

  public static Icon getWarningIcon() {
    return lookup("OptionPane.warningIcon", "warning.png");
  }

  public static Icon getErrorIcon() {
    return lookup("OptionPane.errorIcon", "error.png");
  }

  private static Icon lookup(String key, String fallbackName) {
    Icon icon = UIManager.getIcon(key);
    return icon != null ? icon : OracleIcons.getIcon(fallbackName);
  }
}
