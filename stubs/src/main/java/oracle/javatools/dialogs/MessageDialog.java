/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.dialogs;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Modal message boxes. The helpTopic arguments name a help page; there is no help system here, so
 * they are not shown.
 */
public class MessageDialog {
  private MessageDialog() {
  }

  public static void error(Component parent, String message, String title, String helpTopic) {
    JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
  }

  public static void information(Component parent, String message, String title, String helpTopic) {
    JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
  }

  /** Asks a yes/no question; true for yes. */
  public static boolean confirm(Component parent, String message, String title, String helpTopic) {
    return confirm(parent, message, title, helpTopic, true);
  }

  /**
   * Asks a yes/no question; true for yes. defaultYes chooses which button has the focus when the
   * dialog opens.
   */
  public static boolean confirm(Component parent, String message, String title, String helpTopic,
                                boolean defaultYes) {
    Object[] options = { UIManager.getString("OptionPane.yesButtonText"),
                         UIManager.getString("OptionPane.noButtonText") };
    int answer = JOptionPane.showOptionDialog(parent, message, title, JOptionPane.YES_NO_OPTION,
                                              JOptionPane.QUESTION_MESSAGE, null, options,
                                              defaultYes ? options[0] : options[1]);
    return answer == JOptionPane.YES_OPTION;
  }

  /**
   * Asks a yes/no/cancel question. Returns 1 for yes, 0 for no, and -1 for cancel or when the
   * dialog is closed.
   */
  public static int confirmOrCancel(Component parent, String message, String title, String helpTopic) {
    int answer = JOptionPane.showConfirmDialog(parent, message, title,
                                               JOptionPane.YES_NO_CANCEL_OPTION,
                                               JOptionPane.QUESTION_MESSAGE);
    switch (answer) {
      case JOptionPane.YES_OPTION:
        return 1;
      case JOptionPane.NO_OPTION:
        return 0;
      default:
        return -1;
    }
  }
}
