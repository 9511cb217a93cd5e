/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.jdeveloper.dialogs;

import java.awt.Component;

import javax.swing.JOptionPane;

import oracle.ide.model.Project;

/**
 * Asks for a class or package name. The choice is typed into a plain input dialog.
 */
public class ClassPackageBrowserV2 {
  private ClassPackageBrowserV2() {
  }

  /**
   * Same as browseClassOrPackage with no title and no initial name.
   */
  public static String[] browseClassOrPackage(Component parent, Project project, int mode,
                                              boolean multiSelect) {
    return browseClassOrPackage(parent, project, mode, multiSelect, null, null);
  }

  /**
   * Returns the chosen name, or an empty array when the dialog is cancelled or left empty. mode
   * tells what is browsed (classes or packages); with multiSelect, several names may be given,
   * separated by commas. A null title gives a default one.
   */
  public static String[] browseClassOrPackage(Component parent, Project project, int mode,
                                              boolean multiSelect, String title,
                                              String initialName) {
    Object answer = JOptionPane.showInputDialog(parent, "Name:", title != null ? title : "Browse",
                                                JOptionPane.QUESTION_MESSAGE, null, null,
                                                initialName);
    String text = answer != null ? answer.toString().trim() : "";
    if (text.length() == 0) {
      return new String[0];
    }
    if (!multiSelect) {
      return new String[] { text };
    }
    return text.split("\\s*,\\s*");
  }
}
