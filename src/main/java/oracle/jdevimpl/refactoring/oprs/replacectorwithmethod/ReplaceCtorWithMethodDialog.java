/*
 * Builds a panel with a label, the name field and a message line, and validates the name to enable
 * OK. The controller reads the trimmed name through getMethodName after runDialog returns true.
 */
package oracle.jdevimpl.refactoring.oprs.replacectorwithmethod;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import oracle.bali.share.nls.StringUtils;
import oracle.ide.Context;
import oracle.ide.util.ResourceUtils;
import oracle.jdeveloper.refactoring.dialogs.BaseDialog;
import oracle.jdeveloper.refactoring.dialogs.CopyableInteger;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.util.NameValidation;

/**
 * Dialog for Replace Constructor with Factory Method: the name of the factory method.
 */
public class ReplaceCtorWithMethodDialog
  extends BaseDialog
{
  private final static String PREFERENCE_KEY = "REPLACE_CTOR_WITH_METHOD_DEFAULTS";

  private JTextField _nameField;

  /**
   * @param ctx context information
   * @param defaultName the name the field starts with
   */
  public ReplaceCtorWithMethodDialog(Context ctx, String defaultName)
  {
    // The base dialog is set up before init builds the field, so _nameField stays null until init
    // runs.
    super(PREFERENCE_KEY, ctx);
    init(defaultName);
  }

  @Override
  protected String getTitle()
  {
    return StringUtils.stripMnemonic(RefactoringArb.getString(178));
  }

  @Override
  protected JComponent getDefaultFocusedComponent()
  {
    return _nameField;
  }

  @Override
  protected int getDefaultPreferences()
  {
    // No preference bits are used, and updateSettings stores nothing.
    return 0;
  }

  @Override
  protected String getHelpTopicID()
  {
    return "f1_jrf_dreplacector_html";
  }

  @Override
  protected void updateSettings(CopyableInteger preferences)
  {
  }

  @Override
  protected void updateOKButton()
  {
    // Keeps validation from reading the field before the dialog reports it is initialized.
    if (isInitialized())
    {
      // An empty name disables OK without a message; a name that is no identifier shows why.
      NameValidation validation = NameValidation.validateMethodName(getMethodName(), true);
      // The message and the enabled state both come from the same validation result, so they
      // cannot disagree.
      setMessage(validation.getMessage(), validation.isValid());
      setOKButtonEnabled(validation.isValid());
    }
  }

  private void init(String defaultName)
  {
    setLayout(new GridBagLayout());

    JLabel nameLabel = new JLabel();
    // The field starts with the proposed name, 24 columns wide.
    _nameField = new JTextField(defaultName, 24);
    ResourceUtils.resLabel(nameLabel, _nameField, RefactoringArb.getString(143));
    // Registers the field with the base dialog so edits lead to updates.
    updateOnChanges(_nameField);

    JLabel message = new JLabel();
    // The message label gets the field's size, so its space is reserved even while it is empty.
    message.setPreferredSize(_nameField.getPreferredSize());
    setMessageLabel(message);

    Insets ins = new Insets(2, 2, 2, 2);
    // Row 1 holds the label, anchored right, and the field, which stretches horizontally. Row 2
    // holds the message across both columns and takes the extra height.
    add(nameLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST,
                                          GridBagConstraints.NONE, ins, 0, 0));
    add(_nameField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                           GridBagConstraints.HORIZONTAL, ins, 0, 0));
    add(message, new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0, GridBagConstraints.SOUTHWEST,
                                        GridBagConstraints.HORIZONTAL, ins, 0, 0));
  }

  public String getMethodName()
  {
    // Trimmed, so surrounding spaces reach neither the validation nor the generated method.
    return _nameField.getText().trim();
  }
}
