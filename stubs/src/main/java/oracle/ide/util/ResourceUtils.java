/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.util;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

/** Sets texts that mark their mnemonic with '&' ("&&" is a plain '&'). */
public final class ResourceUtils {
  private ResourceUtils() {
  }

  public static void resButton(AbstractButton button, String text) {
    int[] mnemonic = new int[2];
    button.setText(strip(text, mnemonic));
    if (mnemonic[0] != 0) {
      button.setMnemonic(mnemonic[0]);
      button.setDisplayedMnemonicIndex(mnemonic[1]);
    }
  }

  public static void resLabel(JLabel label, Component labelFor, String text) {
    int[] mnemonic = new int[2];
    label.setText(strip(text, mnemonic));
    label.setLabelFor(labelFor);
    if (mnemonic[0] != 0) {
      label.setDisplayedMnemonic(mnemonic[0]);
      label.setDisplayedMnemonicIndex(mnemonic[1]);
    }
  }

  /** The text without the marks; mnemonic gets the key char and its index in the result. */
  private static String strip(String text, int[] mnemonic) {
    if (text == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '&' && i + 1 < text.length()) {
        char next = text.charAt(++i);
        if (next != '&' && mnemonic[0] == 0) {
          mnemonic[0] = Character.toUpperCase(next);
          mnemonic[1] = sb.length();
        }
        sb.append(next);
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }
}
