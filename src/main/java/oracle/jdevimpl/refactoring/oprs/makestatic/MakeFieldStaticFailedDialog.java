package oracle.jdevimpl.refactoring.oprs.makestatic;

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

/**
 * Dialog that is shown when a field cannot be made static because it still
 * has non-static usages.
 */
public class MakeFieldStaticFailedDialog extends JEWTDialog
  implements ActionListener {
  
  /**
   * Construct dialog.
   * @param fieldName Fully-qualified name of the field.
   */
  public MakeFieldStaticFailedDialog(String fieldName) {
    // Owned by the IDE main window.
    super(Ide.getMainWindow());

    // Links the help topic to this dialog's root pane.
    HelpSystem.getHelpSystem().registerTopic(getRootPane(), "f1_jrf_dmakefailed_html"); 
    
    // Dialog title
    String title = MessageFormat.format(RefactoringArb.getString(295),
                                        new Object[]{fieldName});
    setTitle(title);
    
    // OK and Cancel buttons
    setButtonMask(3);
    
    MultiLineLabel label = new MultiLineLabel(RefactoringArb.getString(296));            
    setContent(label);
    
    // Dialog OK button
    setOKButtonText(RefactoringArb.getString(297));
    
    JButton ignoreButton = new JButton();
    
    // Button that ignores the remaining usages
    ResourceUtils.resButton(ignoreButton, RefactoringArb.getString(298));
    // This class handles only the ignore button's clicks; OK and Cancel come from the button mask.
    ignoreButton.addActionListener(this);
    addCustomButton(ignoreButton);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // The flag is set before dismissing, so it is already in place once the dialog closes.
    setIgnorePressed(true);
    dismissDialog(true);
  }

  /**
   * True only after the ignore button was clicked; closing through OK or Cancel leaves it false.
   */
  public boolean isIgnorePressed() {
    return _ignorePressed;
  }

  private void setIgnorePressed(boolean ignorePressed) {
    _ignorePressed = ignorePressed;
  }
  
  private boolean _ignorePressed;
  
}
