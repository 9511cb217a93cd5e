/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.bali.share.nls;

import java.awt.event.KeyEvent;

/**
 * Labels with mnemonics: an '&' marks the next character as the mnemonic, "&&" stands for a
 * plain '&'.
 */
public class StringUtils {
  /** The label without the mnemonic marker, e.g. "&Rename..." gives "Rename...". */
  public static String stripMnemonic(String label) {
    if (label == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(label.length());
    for (int i = 0; i < label.length(); i++) {
      char c = label.charAt(i);
      if (c == '&' && i + 1 < label.length()) {
        i++;
        c = label.charAt(i);
      }
      sb.append(c);
    }
    return sb.toString();
  }

  /** The index of the mnemonic character in the stripped label, or -1 when there is none. */
  public static int getMnemonicIndex(String label) {
    if (label == null) {
      return -1;
    }
    int stripped = 0;
    for (int i = 0; i < label.length(); i++) {
      if (label.charAt(i) == '&' && i + 1 < label.length()) {
        i++;
        if (label.charAt(i) != '&') {
          return stripped;
        }
      }
      stripped++;
    }
    return -1;
  }

  /** The key code of the mnemonic character, or 0 (no key) when there is none. */
  public static int getMnemonicKeyCode(String label) {
    int index = getMnemonicIndex(label);
    if (index < 0) {
      return KeyEvent.VK_UNDEFINED;
    }
    char c = stripMnemonic(label).charAt(index);
    return KeyEvent.getExtendedKeyCodeForChar(Character.toUpperCase(c));
  }
}
