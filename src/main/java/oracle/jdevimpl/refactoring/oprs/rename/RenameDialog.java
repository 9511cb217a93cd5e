/*
 * Provides the shared form for rename refactoring dialogs: a field for the new name plus
 * checkboxes for searching comments, searching non-Java files and previewing. The constructor
 * builds the form at once through init, which reads the flags saved under the subclass's
 * preference key and ticks the boxes to match. updateSettings writes the current ticks back as
 * bits. Subclasses call setOldName, and optionally setPreviewOnly, after super returns, and may
 * drop the non-Java checkbox through useSearchNonJavaFiles.
 */
package oracle.jdevimpl.refactoring.oprs.rename;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import oracle.bali.share.nls.StringUtils;
import oracle.ide.Context;
import oracle.ide.util.ResourceUtils;
import oracle.jdeveloper.refactoring.dialogs.BaseDialog;
import oracle.jdeveloper.refactoring.dialogs.CopyableInteger;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;

public abstract class RenameDialog extends BaseDialog
{
  /**
   * Bit masks within the stored settings integer: comments is 1, non-Java files is 2 and preview
   * is 4, so all three ticked is stored as 7.
   */
  private static final int PREF_COMMENTS = 1;
  private static final int PREF_NON_JAVA_FILES = 1 << 1;
  private static final int PREF_PREVIEW = 1 << 2;

  /**
   * Protected so subclasses can attach extra behaviour to the name field, as RenamePackageDialog
   * does with a class picker.
   */
  protected JTextField _textField;
  private JCheckBox _searchInComments;
  private JCheckBox _searchNonJavaFiles;
  private JCheckBox _preview;

  public RenameDialog(Context context, String preferenceKey)
  {
    super(preferenceKey, context);
    // init runs before any subclass constructor body or field initializer, so an override of
    // useSearchNonJavaFiles that it calls must not rely on subclass fields.
    init();
  }

  /**
   * Returns the name specified in the dialog.
   * @return the new name 
   */
  public String getNewName()
  {
    return _textField.getText();
  }

  public boolean isSearchInComments()
  {
    return _searchInComments.isSelected();
  }

  public boolean isSearchInNonJavaFiles()
  {
    // The checkbox is null when useSearchNonJavaFiles returned false at construction, and then
    // this reports false.
    return (_searchNonJavaFiles != null) && _searchNonJavaFiles.isSelected();
  }

  protected void setPreviewOnly()
  {
    // Ticking and then disabling the box keeps hasPreview true, since the user cannot untick it.
    _preview.setSelected(true);
    _preview.setEnabled(false);
  }

  public boolean hasPreview()
  {
    return _preview.isSelected();
  }

  @Override
  protected void updateSettings(CopyableInteger settings)
  {
    // Each flag is written from the live checkbox state, so a preview forced by setPreviewOnly is
    // stored like a user choice, and a dialog without the non-Java checkbox stores that bit
    // cleared.
    settings.setBit(PREF_COMMENTS, isSearchInComments());
    settings.setBit(PREF_NON_JAVA_FILES, isSearchInNonJavaFiles());
    settings.setBit(PREF_PREVIEW, hasPreview());
  }

  @Override
  protected JComponent getDefaultFocusedComponent()
  {
    return _textField;
  }
  
  @Override
  protected int getDefaultPreferences()
  {
    // Only the non-Java-files bit (2) is set in this value; the comments and preview bits are
    // clear.
    return PREF_NON_JAVA_FILES;
  }

  private void init()
  {
    JLabel renameToLbl = new JLabel();
    _textField = new JTextField(30);
    updateOnChanges(_textField);

    ResourceUtils.resLabel(renameToLbl, _textField,
                           RefactoringArb.getString(53));

    String commentsLabel = RefactoringArb.getString(51);
    String searchNonJavaFilesLabel = RefactoringArb.getString(52);
    String previewLabel = RefactoringArb.getString(54);
    // The checkbox shows the label with its mnemonic marker stripped, while Util.setMnemonic
    // receives the unstripped label.
    _searchInComments = new JCheckBox(StringUtils.stripMnemonic(commentsLabel));
    Util.setMnemonic(_searchInComments, commentsLabel);
    if (useSearchNonJavaFiles())
    {
      _searchNonJavaFiles = new JCheckBox(StringUtils.stripMnemonic(searchNonJavaFilesLabel));
      Util.setMnemonic(_searchNonJavaFiles, searchNonJavaFilesLabel);
    }
    _preview = new JCheckBox(StringUtils.stripMnemonic(previewLabel));
    Util.setMnemonic(_preview, previewLabel);

    JLabel message = new JLabel();
    // Sizing the message label like a checkbox reserves one line of height for validation text
    // even while it is empty.
    message.setPreferredSize(_preview.getPreferredSize());
    setMessageLabel(message);

    // Restores the stored flags; the non-Java bit is ignored when that checkbox was not created.
    CopyableInteger data = getSettings();
    _searchInComments.setSelected(data.isBitSet(PREF_COMMENTS));
    if (_searchNonJavaFiles != null)
      _searchNonJavaFiles.setSelected(data.isBitSet(PREF_NON_JAVA_FILES));
    _preview.setSelected(data.isBitSet(PREF_PREVIEW));

    Insets insets = new Insets(2, 2, 2, 2);
    add(renameToLbl, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                            GridBagConstraints.WEST,
                                            GridBagConstraints.NONE,
                                            insets, 0, 0));
    add(_textField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.NORTHWEST,
                                           GridBagConstraints.HORIZONTAL,
                                           insets, 0, 0));
    add(_searchInComments, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0,
                                                  GridBagConstraints.NORTHWEST,
                                                  GridBagConstraints.NONE,
                                                  insets, 2, 0));
    if (_searchNonJavaFiles != null)
    {
      add(_searchNonJavaFiles,
          new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                 GridBagConstraints.NONE, insets, 2, 0));
    }
    add(_preview, new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0,
                                         GridBagConstraints.NORTHWEST,
                                         GridBagConstraints.NONE,
                                         insets, 2, 0));
    // Row 9 with weighty 1.0 puts the message at the bottom and gives it all spare vertical
    // height; the unused rows 4 to 8 take no space in GridBagLayout.
    add(message, new GridBagConstraints(0, 9, 2, 1, 1.0, 1.0,
                                        GridBagConstraints.SOUTHWEST,
                                        GridBagConstraints.HORIZONTAL,
                                        insets, 0, 0));
  }

  protected void setOldName(String oldName)
  {
    _textField.setText(oldName);
    // Moving the caret to 0 and then extending the selection end to the length selects the whole
    // old name, so typing replaces it; oldName must be non-null because length() is called on it.
    _textField.setCaretPosition(0);
    _textField.setSelectionEnd(oldName.length());
  }

  /**
   * Called once from init during construction; returning false leaves the non-Java checkbox out of
   * the form and makes its flag read as false.
   */
  protected boolean useSearchNonJavaFiles()
  {
    return true;
  }
}
