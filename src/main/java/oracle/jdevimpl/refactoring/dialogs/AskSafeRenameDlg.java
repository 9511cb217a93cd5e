/*
 * Asks whether a renamed file or directory should be renamed alone or together with its
 * references, and whether to preview the change. The constructor builds two grouped radio buttons
 * and a preview check box and picks defaults from bits 1 and 2 of the loaded "FileRenamePref"
 * value. It also wires the inner dialog in as mouse and change listener. run shows the dialog and,
 * if it is confirmed, sets the same bits from the current choices and maps them to a SAFE_RENAME
 * constant.
 */
package oracle.jdevimpl.refactoring.dialogs;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import oracle.bali.ewt.dialog.JEWTDialog;
import oracle.ide.Ide;
import oracle.ide.controls.RadioKeyController;
import oracle.ide.help.HelpSystem;
import oracle.ide.net.URLFileSystem;
import oracle.ide.util.ResourceUtils;
import oracle.jdeveloper.refactoring.dialogs.CopyableInteger;
import oracle.jdeveloper.resource.RefactoringArb;

/**
 * This dialog asks the user what to do when a file
 * or directory is renamed.
 */
public class AskSafeRenameDlg
{
  /**
   * Results of run: YES means rename and update references, NO means rename only, CANCEL means the
   * dialog was not confirmed.
   */
  public static final int SAFE_RENAME_YES = 0;
  public static final int SAFE_RENAME_NO = 1;
  public static final int SAFE_RENAME_CANCEL = 2;

  private final DismissableJEWTDialog _dialog;
  private final JRadioButton _radioRefactor;
  private final JCheckBox _previewCheckBox;

  public AskSafeRenameDlg(URL url) 
  {
    boolean isDirectory = URLFileSystem.isDirectory(url);
    _dialog = new DismissableJEWTDialog(Ide.getMainWindow());    
    ButtonGroup buttonGroup = new ButtonGroup();
  
    JRadioButton radioFile = new JRadioButton();    
    // Directories get fixed labels, while files take theirs from the resource bundle.
    String radioFileLabel = isDirectory ?
        "Rename the &directory only, do not update references." :
        RefactoringArb.getString(169);
    ResourceUtils.resButton(radioFile, radioFileLabel);
    buttonGroup.add(radioFile);
    // A double click on either radio button confirms the dialog through
    // DismissableJEWTDialog.mouseClicked.
    radioFile.addMouseListener(_dialog);
    
    _radioRefactor = new JRadioButton();
    String radioRefactorLabel = isDirectory ?
        "Rename the directory and update references." :
        RefactoringArb.getString(170);
    ResourceUtils.resButton(_radioRefactor, radioRefactorLabel);
    buttonGroup.add(_radioRefactor);
    _radioRefactor.addMouseListener(_dialog);
    // Only the refactor button's model is watched; in a two-button group any switch changes its
    // selection, and that selection drives the preview box.
    _radioRefactor.getModel().addChangeListener(_dialog);
    
    _previewCheckBox = new JCheckBox();
    ResourceUtils.resButton(_previewCheckBox, "&Preview");
        
    // Pick default
    CopyableInteger prefs = CopyableInteger.loadCopyableInteger
        ("FileRenamePref", 0);
    // Bit 1 set selects the refactor option, otherwise rename-only; bit 2 sets the preview box.
    // With the default 0, rename-only is chosen and preview is off.
    JRadioButton selected = prefs.isBitSet(1) ? _radioRefactor : radioFile;
    selected.setSelected(true);
    _previewCheckBox.setSelected(prefs.isBitSet(2));
        
    RadioKeyController.attach(buttonGroup);
    
    JPanel panel = new JPanel(new GridBagLayout());
    Insets insets = new Insets(2, 2, 2, 2);
    panel.add(radioFile, new GridBagConstraints(0, 0,
          1, 1, 1.0, 0.0, GridBagConstraints.WEST,
          GridBagConstraints.NONE, insets, 0, 0));
    panel.add(_radioRefactor, new GridBagConstraints(0, 1,
          1, 1, 1.0, 0.0, GridBagConstraints.WEST,
          GridBagConstraints.NONE, insets, 0, 0));
    
    _dialog.setContent(panel);
    _dialog.setInitialFocus(selected);

    // Set initial enabled state
    _dialog.stateChanged(null);

    HelpSystem.getHelpSystem().registerTopic(panel, "f1_idedrenamefile_html");
  }

  /**
   * Returns SAFE_RENAME_CANCEL unless runDialog reports confirmation. Otherwise it writes the
   * choices into bits 1 and 2 and returns YES or NO according to the refactor button.
   */
  public int run()
  {                              
    int ret = SAFE_RENAME_CANCEL;
    
    if( _dialog.runDialog() )
    {       
      CopyableInteger prefs = CopyableInteger.loadCopyableInteger
            ("FileRenamePref", 0);

      boolean isRefactor = _radioRefactor.isSelected();
      prefs.setBit(1, isRefactor);
    
      if (_previewCheckBox != null)
      {
        boolean preview = _previewCheckBox.isSelected();
        prefs.setBit(2, preview);
      }
    
      ret = (isRefactor ? SAFE_RENAME_YES : SAFE_RENAME_NO);
    }

    return ret;
  }
  
  /**
   * Reads the check box directly, so it reports the box's state even after a cancelled dialog.
   */
  public boolean isPreview()
  {
    return (_previewCheckBox == null ? false : _previewCheckBox.isSelected());
  }

  /**
   * Inner dialog that is also the listener: a multi-click dismisses it with true, and
   * refactor-button changes toggle the preview box.
   */
  private final class DismissableJEWTDialog extends
      JEWTDialog implements MouseListener, ChangeListener
  {
    public DismissableJEWTDialog(Frame owner)
    {
      super(owner, RefactoringArb.getString(166),
          7);
    }
    
    public void dismiss()
    {
      dismissDialog(true);
    }
    
    @Override
    public void mouseClicked(MouseEvent e)
    {
      // A single click only selects the button; two or more clicks in one gesture dismiss the
      // dialog.
      if( e.getClickCount() > 1 )
      {
        dismiss();
      }
    }
    
    @Override
    public void mouseEntered(MouseEvent e)
    {
    }
    
    @Override
    public void mouseExited(MouseEvent e)
    {
    }
    
    @Override
    public void mousePressed(MouseEvent e)
    {
    }
    
    @Override
    public void mouseReleased(MouseEvent e)
    {
    }

    @Override
    public void stateChanged(ChangeEvent e) 
    {
      _previewCheckBox.setEnabled(_radioRefactor.isSelected());
    }
        
  }
}
