/*
 * Builds the input panel for moving an inner class out of its owner: a class-name text field,
 * editable combo boxes for a field name and a parameter name, and a message label, laid out on a
 * GridBagLayout. The constructor records the inner class and whether it is static, then calls
 * init, which builds the widgets, registers them with updateOnChanges and fills default values.
 * updateOKButton checks the class name with NameValidation in the inner class's package and, for
 * non-static classes only, checks the field name. For static classes the two name combos are
 * disabled, their getters return null, and no names are suggested.
 */
package oracle.jdevimpl.refactoring.oprs.move;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.ComboBoxEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import oracle.ide.Context;
import oracle.ide.controls.DefaultListComboBoxModel;
import oracle.ide.model.Project;
import oracle.ide.util.ResourceUtils;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaField;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.jdeveloper.java.util.NamingUtil;
import oracle.jdeveloper.java.util.VariableNaming;
import oracle.jdeveloper.refactoring.dialogs.BaseDialog;
import oracle.jdeveloper.refactoring.dialogs.CopyableInteger;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.util.NameValidation;

public class MoveInnerDialog extends BaseDialog {
  private static final String PREFERENCE_KEY = "MOVE_INNER_DEFAULTS";
  
  protected String getTitle() {
    return RefactoringArb.getString(250);
  }
  
  /**
   * Both final fields must be assigned before init() runs, because init reads _isStaticClass to
   * choose which widgets to enable and _innerClass for the default name and the suggestions.
   */
  public MoveInnerDialog(final Context context, final SourceClass innerClass) {
    super(PREFERENCE_KEY, context);
    _innerClass = innerClass;
    _isStaticClass = _innerClass.isStatic();
    init();
  }
  
  protected JComponent getDefaultFocusedComponent() {
    return _classNameComponent;
  }
  
  protected int getDefaultPreferences() {
    return 0;
  }
  
  protected String getHelpTopicID() {
    return "f1_jrf_dmoveinnerclass_html";
  }
  
  /**
   * Nothing happens until isInitialized reports true. The class name is checked first, and if it
   * fails, its message is shown, OK is disabled and the field name is never looked at. The
   * parameter name takes no part in this check.
   */
  protected void updateOKButton() {
    if(isInitialized()) {
      final String className = getClassName();
      final Project project = getContext().getProject();
      final String packageName = _innerClass.getPackageName();
      final NameValidation classNameValidation =
        NameValidation.validateClassName(project, packageName, className, true);
      
      String message = classNameValidation.getMessage();
      boolean isValid = classNameValidation.isValid();
      if (!isValid) {
        setMessage(classNameValidation.getMessage(), false);
        setOKButtonEnabled(false);
      } else {
      
        // A null field name means a static inner class, so the class-name result stands as it is.
        final String fieldName = getFieldName();
        if (fieldName != null) {
          
          // An empty field name disables OK but keeps the message from class-name validation,
          // since message is not replaced on this branch.
          if (fieldName.length() == 0) {
            isValid = false;
          } else {
            final String canIntroduceVariable = canIntroduceVariable(fieldName);
            if (canIntroduceVariable != null) {
              message = canIntroduceVariable;
              isValid = false;
            } else {
              // An upper-case first letter only swaps in a warning text; isValid stays true, so OK
              // remains enabled. For example, "Outer" shows the warning but can still be accepted,
              // while "1x" fails canIntroduceVariable and disables OK.
              if (Character.isUpperCase(fieldName.charAt(0))) {
                message = RefactoringArb.getString(73);
              }
            }
          }
        }
        setMessage(message, isValid);
        setOKButtonEnabled(isValid);
      }
    }
  }
  
  /**
   * Returns null when the name is acceptable, or else the message to show. The identifier check
   * and the reserved-word check produce the same text. The clash check looks up the name with an
   * underscore in front, so typing "outer" searches the inner class for a field "_outer" and, if
   * one is found, formats that name into the message.
   */
  private String canIntroduceVariable(final String variableName) {
    String message = null;
    if (NamingUtil.isJavaIdentifier(variableName) == false) {
      message = RefactoringArb.getString(74);
    } else {
      if (NamingUtil.isJavaReservedWord(variableName) == true) {
        message = RefactoringArb.getString(74);
      } else {
        final JavaField field = _innerClass.getField("_" + variableName); //$NON-NLS-1$
        if (field != null) {
          message = MessageFormat.format(RefactoringArb.getString(41),
                                         new Object[] { variableName });
        }
      }
    }
    return message;
  }
  
  /**
   * Left empty, so this dialog writes nothing into codeGenerationSettings.
   */
  protected void updateSettings(final CopyableInteger codeGenerationSettings) {
  }

  /**
   * Each row pairs a label with its editor through ResourceUtils.resLabel. The combos are editable
   * so the user can type a name that is not among the suggestions.
   */
  protected void init() {
    setLayout(new GridBagLayout());
    final JLabel classNameLabel = new JLabel();
    _classNameComponent = new JTextField();
    ResourceUtils.resLabel(classNameLabel,
                           _classNameComponent,
                           RefactoringArb.getString(249));
    
    updateOnChanges(_classNameComponent);
    
    final JLabel fieldNameLabel = new JLabel();
    _fieldNameModel = new DefaultListComboBoxModel();
    _fieldNameComponent = new JComboBox(_fieldNameModel); 
    _fieldNameComponent.setEditable(true);
    ResourceUtils.resLabel(fieldNameLabel,
                           _fieldNameComponent,
                           RefactoringArb.getString(252));
    
    final JLabel paramNameLabel = new JLabel();
    _paramNameModel = new DefaultListComboBoxModel();
    _paramNameComponent = new JComboBox(_paramNameModel);
    _paramNameComponent.setEditable(true);
    ResourceUtils.resLabel(paramNameLabel,
                           _paramNameComponent,
                           RefactoringArb.getString(227));
    
    // When the class is static, the combos are disabled and never registered with updateOnChanges,
    // so edits to them cannot affect the OK state.
    if (_isStaticClass) {
      _fieldNameComponent.setEnabled(false);
      _paramNameComponent.setEnabled(false);
    } else {
      updateOnChanges(_fieldNameComponent);
      updateOnChanges(_paramNameComponent);
    }
    
    final JLabel message = new JLabel();
    // Fixing the preferred size from the field label means the message label's preferred size does
    // not follow whatever message text is set.
    message.setPreferredSize(fieldNameLabel.getPreferredSize()); 
    setMessageLabel(message);
    
    final Insets insets = new Insets(2, 2, 2, 2);
    
    // Column 0 holds labels anchored NORTHEAST with no stretch; column 1 holds the editors, which
    // take all horizontal weight and fill their cells horizontally.
    add(classNameLabel, new GridBagConstraints(0,
                                               0,
                                               1,
                                               1,
                                               0.0,
                                               0.0,
                                               GridBagConstraints.NORTHEAST,
                                               GridBagConstraints.NONE,
                                               insets,
                                               0,
                                               0));
    
    add(_classNameComponent, new GridBagConstraints(1,
                                                    0,
                                                    1,
                                                    1,
                                                    1.0,
                                                    0.0,
                                                    GridBagConstraints.NORTHWEST,
                                                    GridBagConstraints.HORIZONTAL,
                                                    insets,
                                                    0,
                                                    0));
    
    add(fieldNameLabel, new GridBagConstraints(0,
                                               1,
                                               1,
                                               1,
                                               0.0,
                                               0.0,
                                               GridBagConstraints.NORTHEAST,
                                               GridBagConstraints.NONE,
                                               insets,
                                               0,
                                               0));
    
    add(_fieldNameComponent, new GridBagConstraints(1,
                                                    1,
                                                    1,
                                                    1,
                                                    1.0,
                                                    0.0,
                                                    GridBagConstraints.NORTHWEST,
                                                    GridBagConstraints.HORIZONTAL,
                                                    insets,
                                                    0,
                                                    0));
    
    add(paramNameLabel, new GridBagConstraints(0,
                                               2,
                                               1,
                                               1,
                                               0.0,
                                               0.0,
                                               GridBagConstraints.NORTHEAST,
                                               GridBagConstraints.NONE,
                                               insets,
                                               0,
                                               0));
    
    add(_paramNameComponent, new GridBagConstraints(1,
                                                    2,
                                                    1,
                                                    1,
                                                    1.0,
                                                    0.0,
                                                    GridBagConstraints.NORTHWEST,
                                                    GridBagConstraints.HORIZONTAL,
                                                    insets,
                                                    0,
                                                    0));
    
    // The message sits in row 4, leaving row 3 unused. It spans both columns, and because it is
    // the only cell with vertical weight, it takes any extra height and stays pinned bottom-left
    // by the SOUTHWEST anchor.
    add(message, new GridBagConstraints(0,
                                        4,
                                        2,
                                        1,
                                        1.0,
                                        1.0,
                                        GridBagConstraints.SOUTHWEST,
                                        GridBagConstraints.HORIZONTAL,
                                        insets,
                                        0,
                                        0));
    
    // The text is set after all components are added, starting from the inner class's current
    // name.
    _classNameComponent.setText(_innerClass.getName());
    
    if (!_isStaticClass) {
      fillSuggestedNames();
    }
  }
  
  /**
   * Both models are cleared first, so calling this again replaces the suggestions instead of
   * appending to them. For each camel-word suggestion built from the owning class's name, the
   * field list and the parameter list each get one entry at the same index: the field-formatted
   * form and the variable-formatted form.
   */
  protected void fillSuggestedNames() {
    final JavaClass owningClass = _innerClass.getOwningClass();
    final String typeName = owningClass.getName();
    final List names = VariableNaming.suggestNamesFromCamelWord(typeName);
    _fieldNameModel.removeAllElements();
    _paramNameModel.removeAllElements();
    for (int i = 0 ; i < names.size() ; i++) {
      final String name = (String) names.get(i);
      _fieldNameModel.addElement(VariableNaming.FIELD_FORMATER.toString(name));
      _paramNameModel.addElement(VariableNaming.VARIABLE_FORMATER.toString(name));
    }
  }
  
  public String getClassName() {
    return _classNameComponent.getText();
  }
  
  /**
   * Reads the combo editor's current item rather than the selected item, so text the user has
   * typed but not committed is included. Returns null for a static inner class, which
   * updateOKButton treats as nothing to check.
   */
  public String getFieldName() {
    final String fieldName;
    if (!_isStaticClass) {
      final ComboBoxEditor editor = _fieldNameComponent.getEditor();
      final Object item = editor.getItem();
      fieldName = item.toString();
    } else {
      fieldName = null;
    }
    return fieldName;
  }
  
  /**
   * Same as getFieldName but for the parameter combo; null for a static inner class.
   */
  public String getParameterName() {
    final String parameterName;
    if (!_isStaticClass) {
      final ComboBoxEditor editor = _paramNameComponent.getEditor();
      final Object item = editor.getItem();
      parameterName = item.toString();
    } else {
      parameterName = null;
    }
    return parameterName;
  }
  
  private final SourceClass _innerClass;
  /**
   * Captured once in the constructor from the inner class; init, updateOKButton and the name
   * getters all branch on it.
   */
  private final boolean _isStaticClass;
  
  /**
   * The widget and model fields are created in init, so they stay null until init has run.
   */
  private JComboBox _fieldNameComponent;
  private DefaultListComboBoxModel _fieldNameModel;
  
  private JComboBox _paramNameComponent;
  private DefaultListComboBoxModel _paramNameModel;
  
  private JTextField _classNameComponent;
}
