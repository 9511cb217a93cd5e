/*
 * Builds the dialog that asks for the variable name used when a method is made static, plus a
 * 'final' checkbox. The constructor stores the method and then calls init. init lays out the
 * controls, restores the checkbox from the PREF_FINAL bit of the saved settings and fills the
 * editable combo box with names suggested from the owning class's name. updateOKButton checks the
 * typed name, sets the message and turns the OK button on or off. updateSettings writes the
 * checkbox state back into the same bit.
 */
package oracle.jdevimpl.refactoring.oprs.makestatic;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.ComboBoxEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import oracle.ide.Context;
import oracle.ide.controls.DefaultListComboBoxModel;
import oracle.ide.util.ResourceUtils;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.jdeveloper.java.util.NamingUtil;
import oracle.jdeveloper.java.util.VariableNaming;
import oracle.jdeveloper.refactoring.dialogs.BaseDialog;
import oracle.jdeveloper.refactoring.dialogs.CopyableInteger;
import oracle.jdeveloper.resource.RefactoringArb;

/**
 * Dialog for MakeStatic refactoring.
 *
 */
public class MakeStaticDialog
  extends BaseDialog
{
  /**
   * Key handed to the base dialog constructor; init reads the settings through getSettings, and
   * updateSettings writes the PREF_FINAL bit back.
   */
  private final static String PREFERENCE_KEY = "MAKE_STATIC_DEFAULTS";

  /**
   * If this bit is set in the CopyableInteger holding the saved settings,
   * then the 'final' checkbox will be checked initially.  Otherwise, it
   * will not be checked.
   */
  protected static final int PREF_FINAL = 1;

  /**
   * Editable, so the user may type any name; it is backed by _nameModel.
   */
  private JComboBox _nameComponent;
  private JCheckBox _finalCheckbox;
  private DefaultListComboBoxModel _nameModel;

  /**
   * Read by fillSuggestedNames for the owning class's name and by canIntroduceVariable for scope
   * checks.
   */
  private SourceMethod _sourceMethod;

  @Override
  protected String getTitle()
  {
    return RefactoringArb.getString(288);
  }


  /**
   * Constructs the dialog.
   *
   * @param ctx context information
   * @param method method to make static
   */
  public MakeStaticDialog( Context ctx,
                              SourceMethod method)
  {
    super( PREFERENCE_KEY,
           ctx);
    // Must be assigned before init(), because fillSuggestedNames at the end of init dereferences
    // it.
    _sourceMethod = method;
    init();
  }

  @Override
  protected JComponent getDefaultFocusedComponent()
  {
    return _nameComponent;
  }

  /**
   * No bits are set in this value, so PREF_FINAL is clear in it.
   */
  @Override
  protected int getDefaultPreferences()
  {
    //  Return 0 for default behavior.
    return 0;
  }

  @Override
  protected String getHelpTopicID()
  {
    return "f1_jrf_dmakestatic_html";
  }

  @Override
  protected void updateOKButton()
  {
    // Does nothing until the base dialog reports it is initialized.
    if( isInitialized())
    {
      String message = "";
      boolean isValid = true; // assume
      String paramName = getVariableName();
      // A null name leaves the current message and OK button state unchanged.
      if( paramName != null)
      {
        // A blank name disables OK with an empty message, so no error text is shown while the
        // field is empty.
        if( (paramName.length() == 0))
        {
          isValid = false;
        }
        else
        {
          String invalid = canIntroduceVariable( _sourceMethod,
                                                 paramName);
          // Example: "Order" passes every check in canIntroduceVariable, reaches the uppercase
          // test and gets a warning while isValid stays true. "class" fails the reserved-word
          // check, shows its message and disables OK.
          if( invalid != null)
          {
            message = invalid;
            isValid = false;
          }
          else if( Character.isUpperCase( paramName.charAt( 0)))
          {
            //  Warn if capitals used in naming variable.
            message = RefactoringArb.getString(73);
          }
        }
        setMessage( message,
                    isValid);
        setOKButtonEnabled( isValid);
      }
    }
  }

  /**
   * Returns an error message string, or null.
   * The error message is null if the name is a valid Java identifier, not a
   * reserved word, and can be introduced as a variable in the given element.
   * Otherwise, the error message will indicate why it is not valid.
   */
  private static String canIntroduceVariable( SourceElement se,
                                              String paramName)
  {
    String invalid = null;
    // The checks run in order and the first failure wins; an invalid identifier and a reserved
    // word produce the same message.
    if( !NamingUtil.isJavaIdentifier( paramName))
    {
      invalid = RefactoringArb.getString(74);
    }
    else if( NamingUtil.isJavaReservedWord( paramName))
    {
      invalid = RefactoringArb.getString(74);
    }
    else if( !VariableNaming.canIntroduceVariable( se, paramName))
    {
      // The message pattern has the rejected name substituted into it.
      String msg = RefactoringArb.getString(41);
      invalid = MessageFormat.format( msg, paramName);
    }
    return invalid;
  }

  @Override
  protected void updateSettings( CopyableInteger preferences)
  {
    // Sets or clears PREF_FINAL from the checkbox, the counterpart of the restore in init.
    preferences.setBit( PREF_FINAL, isFinal());
  }

  protected void init()
  {
    setLayout( new GridBagLayout());

    JLabel nameLabel = new JLabel();
    _nameModel = new DefaultListComboBoxModel();
    _nameComponent = new JComboBox<>( _nameModel);
    _nameComponent.setEditable( true);

    ResourceUtils.resLabel( nameLabel,
                            _nameComponent,
                            RefactoringArb.getString(67));
    // Hooks the editor's text field rather than the selection, so names typed outside the
    // suggestion list are tracked too. An editor whose component is not a JTextField gets no hook.
    ComboBoxEditor editor = _nameComponent.getEditor();
    Component c = editor.getEditorComponent();
    if( c instanceof JTextField)
    {
      JTextField tfname = (JTextField)c;
      updateOnChanges( tfname);
    }

    _finalCheckbox = new JCheckBox();
    ResourceUtils.resButton( _finalCheckbox,
                             RefactoringArb.getString(289));

    JLabel message = new JLabel();
    // Takes the checkbox's preferred size, so the row has a fixed height before any message
    // appears.
    message.setPreferredSize( _finalCheckbox.getPreferredSize());
    setMessageLabel( message);

    //
    // Restore from saved settings
    //
    CopyableInteger data = getSettings();
    // Restores the checkbox from the saved PREF_FINAL bit.
    boolean preferFinal = data.isBitSet( PREF_FINAL);
    _finalCheckbox.setSelected( preferFinal);

    //
    // Assemble
    //
    Insets ins = new Insets( 2, 2, 2, 2);
    // Label and combo box share row 1; the combo box takes all horizontal weight. The checkbox
    // (row 2) and the message (row 4) span both columns.
    add( nameLabel,
         new GridBagConstraints( 0, 1,
                                 1, 1, 0.0, 0.0,
                                 GridBagConstraints.NORTHEAST,
                                 GridBagConstraints.NONE,
                                 ins, 0, 0));
    add( _nameComponent,
         new GridBagConstraints( 1, 1,
                                 1 , 1, 1.0, 0.0,
                                 GridBagConstraints.NORTHWEST,
                                 GridBagConstraints.HORIZONTAL,
                                 ins, 0, 0));
    add( _finalCheckbox,
         new GridBagConstraints( 0, 2,
                                 2, 1, 1.0, 1.0,
                                 GridBagConstraints.SOUTHWEST,
                                 GridBagConstraints.HORIZONTAL,
                                 ins, 0, 0));
    add( message,
         new GridBagConstraints( 0, 4,
                                 2, 1, 1.0, 1.0,
                                 GridBagConstraints.SOUTHWEST,
                                 GridBagConstraints.HORIZONTAL,
                                 ins, 0, 0));

    // Runs last, after the combo box and its editor hook exist.
    fillSuggestedNames();
  }

  protected void fillSuggestedNames()
  {
    JavaClass oc = _sourceMethod.getOwningClass();
    String typeName = oc.getName();
    List names = VariableNaming.suggestNamesFromCamelWord( typeName);
    // Cleared first, so a repeated call replaces the suggestions instead of appending to them.
    _nameModel.removeAllElements();
    for ( int i = 0; i < names.size(); i++)
    {
      Object name = names.get( i);
      _nameModel.addElement( name);
    }
  }


  public String getVariableName()
  {
    // Reads the editor's item rather than the selected item, so text that was typed but not chosen
    // from the list is returned.
    ComboBoxEditor ed = _nameComponent.getEditor();
    Object item = ed.getItem();
    return item.toString();
  }

  public boolean isFinal()
  {
    // Read by updateSettings when the preferences are saved.
    return _finalCheckbox.isSelected();
  }
}
