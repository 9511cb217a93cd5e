/*
 * Shows a resizable dialog listing files that could not be made writable. runDialog puts an
 * explanatory label and a scrollable list of the given paths into a JEWTDialog owned by the IDE
 * main window and runs it through WizardLauncher.
 */
package oracle.jdevimpl.refactoring.dialogs;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import oracle.bali.ewt.dialog.JEWTDialog;
import oracle.ide.Ide;
import oracle.ide.IdeMainWindow;
import oracle.ide.dialogs.WizardLauncher;
import oracle.jdeveloper.resource.RefactoringArb;

/**
 * A panel which tells the user that the files listed can't be set writable.
 * Contains a label and the list of files.
 */
public class CannotWriteDlg extends JPanel
{                      
  /**
   * Private so callers go through runDialog. The label sits on top, and the list fills the
   * remaining center space of the BorderLayout.
   */
  private CannotWriteDlg(String [] filesArray)
  {
    setLayout(new BorderLayout());
    JLabel infoLabel = new JLabel(RefactoringArb.getString
      (137));
    JList fileList = new JList(filesArray);
    add(infoLabel,   BorderLayout.NORTH);
    add(new JScrollPane(fileList),  BorderLayout.CENTER);
  }

  public static void runDialog(String[] filesArray)
  {
    CannotWriteDlg d = new CannotWriteDlg(filesArray);
    
    IdeMainWindow mainWindow       = Ide.getMainWindow();
    JEWTDialog          dialog = 
      new JEWTDialog(mainWindow, RefactoringArb.getString
      (136), 5);
    dialog.setContent(d);
    dialog.setResizable(true);
    WizardLauncher.runDialog(dialog);
  }                                  
}
