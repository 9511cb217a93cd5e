/*
 * Shows a standalone dialog for choosing a new path for a file or directory and reports the user's
 * choices through getters. run builds every widget, fills the field with the current platform
 * path, remembers that text as the old path and hands control to runDialog. The OK button starts
 * disabled and is switched by keyReleased and by the browse handler, both comparing the field with
 * the old path. The getters read widgets that run creates, so they work only after run has been
 * called.
 */
package oracle.jdevimpl.refactoring.oprs.rename;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import oracle.bali.ewt.dialog.JEWTDialog;
import oracle.bali.ewt.help.HelpUtils;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.IdeMainWindow;
import oracle.ide.dialogs.DialogUtil;
import oracle.ide.net.URLChooser;
import oracle.ide.net.URLFileSystem;
import oracle.ide.util.ResourceUtils;
import oracle.jdeveloper.resource.RefactoringArb;

public class RenameFileDialog
  implements ActionListener, ItemListener, KeyListener
{
  /**
   * Created in run; the key and action handlers use it to toggle the OK button.
   */
  private JEWTDialog dialog;
  private JTextField _newName;
  private JCheckBox _updateReferences;
  private JCheckBox _searchInComments;
  private JCheckBox _searchOtherFileTypes;
  private JCheckBox _preview;
  private JButton _browseButton;

  private Context _context;
  private URL _url;
  /**
   * Holds the field text as first set in run; OK is enabled only while the field differs from it.
   */
  private String _oldPathName;

  public RenameFileDialog(Context context, URL url)
  {
    _context = context;
    _url = url;
  }

  //
  // return false if Cancel was selected, true if OK was selected.
  //
  public boolean run()
  {
    // Each call builds fresh widgets and a fresh dialog, replacing those of any earlier call.
    JLabel newNameLabel = new JLabel();
    _newName = new JTextField();
    ResourceUtils.resLabel(newNameLabel, _newName,
                           RefactoringArb.getString(200));
    _newName.addKeyListener(this);

    _browseButton = new JButton();
    ResourceUtils.resButton(_browseButton, "&Browse");
    _browseButton.addActionListener(this);

    // created but not added to the panel
    _updateReferences = new JCheckBox();
    ResourceUtils.resButton(_updateReferences, "Update &References");
    _updateReferences.addItemListener(this);

    _searchInComments = new JCheckBox();
    ResourceUtils.resButton(_searchInComments,
                            RefactoringArb.getString(111));
    _searchInComments.addItemListener(this);

    _searchOtherFileTypes = new JCheckBox();
    ResourceUtils.resButton(_searchOtherFileTypes,
                            RefactoringArb.getString(112));
    _searchOtherFileTypes.addItemListener(this);

    _preview = new JCheckBox();
    ResourceUtils.resButton(_preview, RefactoringArb.getString(244));

    JPanel panel = new JPanel(new GridBagLayout());
    Insets insets = new Insets(2, 2, 2, 2);
    panel.add(newNameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.EAST,
                                                   GridBagConstraints.NONE,
                                                   insets, 0, 0));
    // weightx 1.0 on the name field gives it all extra width, keeping the label and browse button
    // at their natural size.
    panel.add(_newName, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.HORIZONTAL,
                                               insets, 0, 0));
    panel.add(_browseButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.WEST,
                                                    GridBagConstraints.NONE,
                                                    insets, 0, 0));
    panel.add(_searchInComments, new GridBagConstraints(0, 1, 3, 1, 0.0, 0.0,
                                                        GridBagConstraints.WEST,
                                                        GridBagConstraints.NONE,
                                                        insets, 0, 0));
    panel.add(_searchOtherFileTypes,
              new GridBagConstraints(0, 2, 3, 1, 0.0, 0.0,
                                     GridBagConstraints.WEST,
                                     GridBagConstraints.NONE,
                                     insets, 0, 0));
    // Only the preview row has weighty 1.0, so spare height collects in its cell while NORTHWEST
    // keeps the checkbox at the top.
    panel.add(_preview, new GridBagConstraints(0, 3, 3, 1, 0.0, 1.0,
                                               GridBagConstraints.NORTHWEST,
                                               GridBagConstraints.NONE,
                                               insets, 0, 0));

    IdeMainWindow mainWindow = Ide.getMainWindow();
    // The title depends on whether the URL is a directory, the same test that sets the browse
    // chooser's scope.
    dialog = new JEWTDialog(mainWindow,
                            isDirectory()
                            ? RefactoringArb.getString(167)
                            : RefactoringArb.getString(166),
                            7);
    dialog.setContent(panel);
    // OK stays disabled until the field holds text that differs from the original path.
    dialog.setOKButtonEnabled(false);
    dialog.setInitialFocus(_newName);
    dialog.setResizable(true);
    dialog.setPreferredSize(500, 200);

    // The field is set first and the old path is read back from it, so the comparison uses the
    // exact string the field holds; setText fires no key events, so OK stays disabled.
    String fileName = URLFileSystem.getPlatformPathName(_url);
    _newName.setText(fileName);
    _oldPathName = _newName.getText();

    HelpUtils.setHelpID((JComponent)dialog.getContent(), "f1_rename_file_references_html");
    
    return dialog.runDialog();
  }

  public void actionPerformed(ActionEvent e)
  {
    Object source = e.getSource();
    // Only the browse button registers this listener, so other sources are ignored.
    if (source == _browseButton)
    {
      URLChooser urlChooser = new URLChooser();
      DialogUtil.initURLChooser(urlChooser, _context);
      // 1 selects directories, 0 selects files
      urlChooser.setSelectionScope(isDirectory() ? 1 : 0);
      int answer =
        urlChooser.showSaveDialog(Ide.getMainWindow(),
                                  RefactoringArb.getString(168));
      // A cancelled chooser or a null selected URL leaves the field and the OK button as they
      // were.
      if (answer == JFileChooser.APPROVE_OPTION)
      {
        URL selectedURL = urlChooser.getSelectedURL();
        if (selectedURL != null)
        {
          String newName = URLFileSystem.getPlatformPathName(selectedURL);
          _newName.setText(newName);
          // The chosen path goes through the same test as typing, so choosing the original path
          // again disables OK.
          dialog.setOKButtonEnabled(!_oldPathName.equals(_newName.getText()));
        }
      }
    }
  }

  private boolean isDirectory()
  {
    // Queried on each call rather than cached, so the title in run and the chooser scope in
    // actionPerformed each see the file system state at that moment.
    return URLFileSystem.isDirectory(_url);
  }
  
  public void itemStateChanged(ItemEvent e)
  {
  }

  @Deprecated
  public boolean isRefactoring()
  {
    return _updateReferences.isSelected();
  }

  public boolean isPreview()
  {
    return _preview.isSelected();
  }

  public String getNewName()
  {
    return _newName.getText();
  }

  public boolean isSearchInComments()
  {
    return _searchInComments.isSelected();
  }

  public boolean isSearchOtherFileTypes()
  {
    return _searchOtherFileTypes.isSelected();
  }

  public void keyTyped(KeyEvent
    keyEvent)
  {
  }

  public void keyPressed(KeyEvent
    keyEvent)
  {
  }


  public void keyReleased(KeyEvent
    e)
  {
    Object source = e.getSource();
    // The null check skips events arriving before run has recorded the old path.
    if (source.equals(_newName) && _oldPathName != null)
    {
      // Recomputed on every key release: renaming /src/A.java to /src/B.java enables OK, and
      // typing A back disables it again; since equals is exact, a case or whitespace difference
      // counts as a change.
      if (!_oldPathName.equals(_newName.getText()))
      {
        dialog.setOKButtonEnabled(true);
      }
      else
      {
        dialog.setOKButtonEnabled(false);
      }
    }
  }

}
