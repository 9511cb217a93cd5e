/*
 * Dialog over the main window for a failed safe delete. Its title fills resource string 131 with
 * the object's name, and its body shows string 133. The OK button is relabelled from string 134,
 * and an extra Ignore button is labelled from string 135. Both buttons close the dialog as
 * accepted, so callers use isIgnorePressed to tell which one was chosen.
 */
package oracle.jdeveloper.refactoring.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.JButton;

import oracle.bali.ewt.dialog.JEWTDialog;
import oracle.bali.ewt.text.MultiLineLabel;
import oracle.ide.Ide;
import oracle.ide.help.HelpSystem;
import oracle.ide.util.ResourceUtils;
import oracle.jdeveloper.resource.RefactoringArb;

public class SafeDeleteFailedDialog extends JEWTDialog
  implements ActionListener
{

  /**
   * @param objectName name of resource
   * @param helpTopic help topic
   */
  public SafeDeleteFailedDialog(String objectName, String helpTopic)
  {
    super(Ide.getMainWindow());
    // A null help topic falls back to a fixed default topic id for the delete help page.
    if (helpTopic == null)
    {
      helpTopic = "f1_jrf_ddelete_html";
    }
    HelpSystem.getHelpSystem().registerTopic(getRootPane(), helpTopic);

    String title =
      MessageFormat.format(RefactoringArb.getString(131),
                           objectName);
    setTitle(title);
    setButtonMask(7);
    MultiLineLabel label =
      new MultiLineLabel(RefactoringArb.getString(133));
    setContent(label);
    setOKButtonText(RefactoringArb.getString(134));
    JButton ignoreButton = new JButton();
    ResourceUtils.resButton(ignoreButton,
                            RefactoringArb.getString(135));
    // The dialog itself listens to the extra button, so actionPerformed only ever runs for Ignore.
    ignoreButton.addActionListener(this);
    addCustomButton(ignoreButton);
  }

  /**
   * Only the Ignore button has this listener. It closes the dialog as accepted, so callers check
   * isIgnorePressed to tell Ignore from the OK button.
   */
  public void actionPerformed(ActionEvent evt)
  {
    setIgnorePressed(true);
    dismissDialog(true);
  }

  public boolean isIgnorePressed()
  {
    return _ignorePressed;
  }

  private void setIgnorePressed(boolean ignorePressed)
  {
    _ignorePressed = ignorePressed;
  }


  /**
   * Stays false unless Ignore is clicked, and nothing clears it afterwards.
   */
  private boolean _ignorePressed;



}
