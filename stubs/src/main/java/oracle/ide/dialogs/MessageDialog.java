/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.dialogs;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Modal message boxes. The help topic arguments are not used, as this host has no help viewer.
 */
public class MessageDialog {
  public static void information(Component parent, String message, String title, String helpTopic) {
    JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
  }

  public static void error(Component parent, String message, String title, String helpTopic) {
    JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
  }

  /** Yes or No; true for Yes. */
  public static boolean confirm(Component parent, String message, String title, String helpTopic) {
    return confirm(parent, message, title, helpTopic, false);
  }

  /** Yes or No; true for Yes. The flag is not used by this host. */
  public static boolean confirm(Component parent, String message, String title, String helpTopic,
                                boolean flag) {
    int answer = JOptionPane.showConfirmDialog(parent, message, title, JOptionPane.YES_NO_OPTION);
    return answer == JOptionPane.YES_OPTION;
  }

  /** Yes, No or Cancel: 1 for Yes, 0 for No, -1 for Cancel or a closed box. */
  public static int confirmOrCancel(Component parent, String message, String title,
                                    String helpTopic) {
    int answer = JOptionPane.showConfirmDialog(parent, message, title,
                                               JOptionPane.YES_NO_CANCEL_OPTION);
    if (answer == JOptionPane.YES_OPTION) {
      return 1;
    }
    return answer == JOptionPane.NO_OPTION ? 0 : -1;
  }
}
