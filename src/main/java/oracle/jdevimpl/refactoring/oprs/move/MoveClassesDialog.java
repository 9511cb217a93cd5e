/*
 * Collects the target package for a class move and three search options (comments, non-Java files,
 * preview) in a modal dialog built on the refactoring base dialog. The constructor stores its
 * arguments and calls init, which builds the components, restores the checkboxes from the saved
 * settings and lays them out. Edits to the package field go through updateOKButton, which keeps
 * the OK button and message in step with whether the name is acceptable. updateSettings writes the
 * checkbox states back as bits under PREFERENCE_KEY. Callers read the choices through the public
 * getters once the dialog closes.
 */
package oracle.jdevimpl.refactoring.oprs.move;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import oracle.ide.Context;
import oracle.ide.model.Project;
import oracle.ide.util.ResourceUtils;
import oracle.jdeveloper.controls.classpick.ClassPickerFactory;
import oracle.jdeveloper.dialogs.ClassPackageBrowserV2;
import oracle.jdeveloper.java.util.NamingUtil;
import oracle.jdeveloper.refactoring.dialogs.BaseDialog;
import oracle.jdeveloper.refactoring.dialogs.CopyableInteger;
import oracle.jdeveloper.resource.RefactoringArb;

/**
 * This class provides a simple dialog box for locating the new package
 * of the moved classes.
 */
public class MoveClassesDialog extends BaseDialog
  implements ActionListener
{
  public static final String PREFERENCE_KEY = "MOVE_CLASSES_PREF";

  /**
   * Each option is a separate bit (1, 2, 4), so all three can be stored together in one
   * CopyableInteger and tested independently.
   */
  private static final int PREF_COMMENTS = 1; 
  private static final int PREF_NON_JAVA_FILES = 2;
  private static final int PREF_PREVIEW = 4;


  private JTextField  _pkgField;
  private JCheckBox   _searchInComments;
  private JCheckBox   _searchNonJavaFiles;
  private JCheckBox   _preview;
  private JButton     _browsePackage;

  private String      _title;
  private String      _startingValue;
  /**
   * Set only by setAllowSamePackage and never cleared, so once set, the unchanged starting package
   * counts as a valid target.
   */
  private boolean     _allowSamePackage;
  /**
   * When true, the preview checkbox is forced on and disabled in init, whatever the saved setting
   * says.
   */
  private final boolean  _previewOnly;


  /**
   * Constructor.
   *
   * @param context      the context used for dialog.
   * @param title        the title to be used for dialog
   * @param startingValue the initial name which must appear in the
   *             package input field.
   *
   */
  public MoveClassesDialog(Context context,
                           String title, String startingValue)
  {
    this(context, title, startingValue, false);
  }

  /**
   * Constructor.
   *
   * @param context      the context used for dialog.
   * @param title        the title to be used for dialog
   * @param startingValue the initial name which must appear in the
   *             package input field.
   * @param previewOnly preview is only allowed
   *
   */
  public MoveClassesDialog(Context context,
                           String title, String startingValue,
                           final boolean previewOnly)
  {
    // The preference key must go to the base class before init runs, because init calls
    // getSettings to restore the checkboxes.
    super(PREFERENCE_KEY, context);
    _title = title;
    _startingValue = startingValue;
    _previewOnly = previewOnly;
    init();
  }

  protected String getTitle()
  {
    return _title;
  }


  /**
   * Provide defaults for preferences
   * @return the default preferences
   */
  protected int getDefaultPreferences()
  {
    // Only the non-Java-files bit (2) is set by default, so a first use starts with that box
    // ticked and the other two clear.
    return PREF_NON_JAVA_FILES;
  }
  
  protected void updateOKButton()
  {
    // Does nothing until isInitialized() is true, so it never reads components that init has not
    // built yet.
    if (isInitialized())
    {
      String        errMessage = "";
      boolean       valid = true;

      String newPkg = getNewPackageName();

      // The checks run in order and stop at the first failure. Keeping the starting package or
      // typing a trailing dot (e.g. "com.acme.") disables OK but leaves the message empty, which
      // suits a name still being typed. Only a malformed identifier or a reserved word shows an
      // error text.
      if (_startingValue.equals(newPkg) && !_allowSamePackage)
      {
        valid = false;
      }
      else
      if (newPkg.endsWith("."))
      {
        valid = false;
      }
      else
      if (!NamingUtil.isPackageIdentifier(newPkg))
      {
        errMessage = RefactoringArb.getString(80);
        valid = false;
      }
      else
      if (NamingUtil.isJavaReservedWord(newPkg))
      {
        errMessage = RefactoringArb.getString(80);
        valid = false;
      }

      setMessage(errMessage, valid);
      setOKButtonEnabled(valid);
    }
  }


  /**
   * Update the settings
   * @param settings the field to update
   */
  protected void updateSettings(final CopyableInteger settings)
  {
    settings.setBit(PREF_COMMENTS, isSearchInComments());
    settings.setBit(PREF_NON_JAVA_FILES, isSearchInNonJavaFiles());
    settings.setBit(PREF_PREVIEW, isPreview());
  }



  protected JComponent getDefaultFocusedComponent()
  {
    return _pkgField;
  }

  protected String getHelpTopicID()
  {
    return "f1_jrf_dmovetype_html";
  }

  private void init()
  {
    JLabel pkgLabel = new JLabel();
    // The field is pre-filled with the starting value, so until the user edits it, updateOKButton
    // rejects it unless same-package moves are allowed.
    _pkgField = new JTextField(_startingValue);

    String pkgText = RefactoringArb.getString(114);
    ResourceUtils.resLabel(pkgLabel, _pkgField, pkgText);
    updateOnChanges(_pkgField);
    ClassPickerFactory.attach(_pkgField, getContext(), 2);

    _browsePackage = new JButton("...");
    _browsePackage.addActionListener(this);

    String searchInComments = RefactoringArb.getString(51);
    _searchInComments = new JCheckBox();
    ResourceUtils.resButton(_searchInComments, searchInComments);

    String searchInNonJavaFiles = RefactoringArb.getString(52);
    _searchNonJavaFiles = new JCheckBox();
    ResourceUtils.resButton(_searchNonJavaFiles, searchInNonJavaFiles);

    String previewText = RefactoringArb.getString(54);
    _preview = new JCheckBox();
    ResourceUtils.resButton(_preview, previewText);
          
    JLabel message = new JLabel();
    // Giving the message label the preview checkbox's preferred size reserves a visible line for
    // it even while the message is empty.
    message.setPreferredSize(_preview.getPreferredSize());
    setMessageLabel(message);

    CopyableInteger data = getSettings();
    _searchInComments.setSelected(data.isBitSet(PREF_COMMENTS));
    _searchNonJavaFiles.setSelected(data.isBitSet(PREF_NON_JAVA_FILES));
    // Checkbox states come from the saved bits, but previewOnly overrides the saved preview bit.
    _preview.setSelected(_previewOnly || data.isBitSet(PREF_PREVIEW));
    if (_previewOnly)
      _preview.setEnabled(false);
    
    // The layout uses row 0 for the label, the stretching field (weight 1) and the browse button.
    // Rows 1 to 3 hold the checkboxes, each spanning 9 columns. The message goes in row 9 with
    // full weights, so it takes the leftover space at the bottom.
    Insets insets = new Insets(2,2,2,2);
    add(pkgLabel,
        new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                               GridBagConstraints.EAST,
                               GridBagConstraints.NONE, insets,
                               0, 0));

    add(_pkgField,
        new GridBagConstraints(1, 0, 1, 1, 1, 0.0,
                               GridBagConstraints.WEST,
                               GridBagConstraints.HORIZONTAL,
                               insets, 0, 0));

    add(_browsePackage,
        new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                               GridBagConstraints.EAST,
                               GridBagConstraints.NONE, insets, 0, 0));

    add(_searchInComments,
        new GridBagConstraints(0, 1, 9, 1,
                               0.0, 0.0, GridBagConstraints.NORTHWEST,
                               GridBagConstraints.NONE, insets, 2, 0));

    add(_searchNonJavaFiles,
      new GridBagConstraints(0, 2, 9, 1,
                             0.0, 0.0, GridBagConstraints.NORTHWEST,
                             GridBagConstraints.NONE, insets,
                             2, 0));

    add(_preview,
      new GridBagConstraints(0, 3, 9, 1,
                             0.0, 0.0, GridBagConstraints.NORTHWEST,
                             GridBagConstraints.NONE, insets,
                             2, 0));

    add(message,
        new GridBagConstraints(0, 9, 9, 1,
                               1.0, 1.0, GridBagConstraints.SOUTHWEST,
                               GridBagConstraints.HORIZONTAL, insets, 0, 0));


  }


  private void whenBrowse()
  {
    Project project = getContext().getProject();
    String[] newPkgName = ClassPackageBrowserV2.browseClassOrPackage(this, project,
                                            1,
                                            false);

    // The field changes only when the browser returns exactly one name. Any other result, such as
    // an empty array, leaves the typed text as it was.
    if (newPkgName.length == 1)
      _pkgField.setText(newPkgName[0]);
  }


  public String getNewPackageName()
  {
    // Returns the raw field text, untrimmed, which is exactly what updateOKButton validates.
    return _pkgField.getText();
  }

  public boolean isPreview()
  {
    return _preview.isSelected();
  }

  public boolean isSearchInNonJavaFiles()
  {
    return _searchNonJavaFiles.isSelected();
  }

  public boolean isSearchInComments()
  {
    return _searchInComments.isSelected();
  }



  public void actionPerformed(ActionEvent e)
  {
    Object source = e.getSource();

    if (source == _browsePackage)
      whenBrowse();

  }

  public void setAllowSamePackage()
  {
    _allowSamePackage = true;
  }

}
