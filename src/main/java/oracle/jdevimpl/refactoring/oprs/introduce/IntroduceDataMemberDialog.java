/*
 * Builds the dialog that turns a selected expression into a new field or constant, collecting its
 * name, an optional declared type, whether to replace every occurrence, and, for fields only,
 * where the value is assigned. init lays out the controls, enables each assignment choice from the
 * expression's context and preselects one from the saved settings. Any edit to the name text
 * revalidates through updateOKButton, and a type change refills the name suggestions through
 * fillSuggestedNames. After the dialog closes, callers read getFieldName and getAssignPlacement,
 * and updateSettings saves the placement only when the user clicked a placement button.
 */
package oracle.jdevimpl.refactoring.oprs.introduce;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import oracle.ide.Context;
import oracle.ide.controls.DefaultListComboBoxModel;
import oracle.ide.util.BitField;
import oracle.ide.util.ResourceUtils;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFieldVariable;
import oracle.javatools.parser.java.v2.model.SourceMember;
import oracle.javatools.ui.layout.VerticalFlowLayout;
import oracle.jdeveloper.java.util.VariableNaming;
import oracle.jdeveloper.refactoring.dialogs.CopyableInteger;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.util.NameValidation;

/**
 * _constant decides the mode: a constant gets no assignment panel, uses constant naming rules and
 * its own title and help topic, and always reports ASSIGN_IN_DECL as its placement.
 */
public final class IntroduceDataMemberDialog extends IntroduceDialog implements ActionListener {

    /**
     * Placement codes returned by getAssignPlacement; they are separate from the PREF_ flags, so
     * ASSIGN_IN_CTOR is 3 while its preference flag is 4.
     */
    public static final int ASSIGN_IN_METHOD = 1;
    public static final int ASSIGN_IN_DECL = 2;
    public static final int ASSIGN_IN_CTOR = 3;
  /**
   * Flags stored in the dialog's saved settings integer, read in init to preselect a placement and
   * written in updateSettings.
   */
  private static final int PREF_ASSIGN_IN_METHOD = 1;
  private static final int PREF_ASSIGN_IN_DECL = 2;
  private static final int PREF_ASSIGN_IN_CTOR = 4;
  private final boolean _constant;

  // unique preference key for this dialog
  public static final String PREFERENCE_KEY = "INTRODUCE_FIELD_PREFS";

  private JComboBox _nameComponent;
  private DefaultListComboBoxModel _nameModel;
  /**
   * Set by every change to the name editor's text, whether typed or programmatic;
   * fillSuggestedNames reads it to keep a name the user typed instead of overwriting it.
   */
  private boolean _userChangedName;
  private JRadioButton _radioMethod;
  private JRadioButton _radioDecl;
  private JRadioButton _radioCtor;

  // has the user selected a radio button yet?
  private boolean _userHasChangedAssignment;


  /**
   * Only stores state; controls are built later in init, which runDialog calls.
   */
  public IntroduceDataMemberDialog(Context context, SourceElement expression,
                                   boolean isConstant, SourceElement[] replacableExpressions) {

    super(PREFERENCE_KEY, context, expression, replacableExpressions);
    _constant = isConstant;
  }

  /**
   * Creates and lays out every control; the name editor's text field is reached through the
   * combo's editor so its document can be watched.
   */
  protected void init() {
    CopyableInteger settings = getSettings();

    JLabel nameLabel = new JLabel();
    _nameModel = new DefaultListComboBoxModel();
    _nameComponent = new JComboBox(_nameModel);
    _nameComponent.setEditable(true);
    ResourceUtils.resLabel(nameLabel, _nameComponent,
                           RefactoringArb.getString(67));

    ComboBoxEditor editor = _nameComponent.getEditor();
    JTextField nameTextField = (JTextField) editor.getEditorComponent();
    Document document = nameTextField.getDocument();
    // Every text change revalidates the name; updateOKButton does nothing until the dialog reports
    // it is initialized.
    document.addDocumentListener(new DocumentListener() {
      public void insertUpdate(DocumentEvent e) {
        updateOKButton();
        _userChangedName = true;
      }

      public void removeUpdate(DocumentEvent e) {
        updateOKButton();
        _userChangedName = true;
      }

      public void changedUpdate(DocumentEvent e) {
        updateOKButton();
        _userChangedName = true;
      }
    });

    // Replace multiple occurences
    int occurenceCount = getOccurenceCount();
    // The checkbox exists only when there are at least two occurrences; with 0 or 1, _replaceAll
    // stays null and isReplaceAll returns false. With 3 occurrences, the label's placeholder is
    // filled with "3".
    if (occurenceCount > 1) {
      _replaceAll = new JCheckBox();
      String label = RefactoringArb.getString(68);
      String formatedText =
        MessageFormat.format(label, new Object[]{ Integer.toString(occurenceCount) });
      ResourceUtils.resButton(_replaceAll, formatedText);
    }

    // Null when there are zero or one candidate types, in which case no type row is added.
    JComboBox typeComponent = createTypeComponent();
    JLabel typeLabel = null;
    if (typeComponent != null) {
      typeLabel = new JLabel();
      ResourceUtils.resLabel(typeLabel, typeComponent,
                             RefactoringArb.getString(66));
    }

    // The enclosing member and its class decide the constructor option: static members and
    // anonymous classes cannot assign in a constructor.
    SourceMember parentMember =
      (SourceMember) Util.getAncestorOfClass(SourceMember.class, _sourceElement);
    // 8 is the static modifier bit
    final boolean isStatic = BitField.isSet(parentMember.getModifiers(), 8);
    SourceClass enclosingClass = parentMember.getEnclosingClass();
    final boolean isAnonymous = enclosingClass.isAnonymous();

    JPanel assignPanel;
    if (!_constant) {
      // which assignment placements are possible?
      boolean isInConstructorCall = Util.isInCallToConstructor(_sourceElement);
      boolean dependsOnLocal = IntroduceController.dependsOnLocal(_sourceElement);
      boolean hasConstructors = hasConstructors();
      boolean isInFieldInitializer =
        Util.getAncestorOfClass(SourceFieldVariable.class, _sourceElement) != null;
      // Example: an expression inside a field initializer of a class with constructors disables
      // both method and constructor placement, leaving declaration enabled only if the expression
      // uses no local variable.
      final boolean canAssignInMethod = !isInConstructorCall && !isInFieldInitializer;
      final boolean canAssignInDecl = !dependsOnLocal;
      final boolean canAssignInCtor =
        hasConstructors && !isAnonymous && !dependsOnLocal && !isStatic && !isInFieldInitializer;
      assignPanel = new JPanel(new VerticalFlowLayout());
      assignPanel.setBorder(BorderFactory.createTitledBorder(RefactoringArb.getString(315)));
      ButtonGroup buttonGroup = new ButtonGroup();
      // in method
      String assMtdLabel = RefactoringArb.getString(316);
      _radioMethod = new JRadioButton();
      ResourceUtils.resButton(_radioMethod, assMtdLabel);
      _radioMethod.setEnabled(canAssignInMethod);
      buttonGroup.add(_radioMethod);
      assignPanel.add(_radioMethod);
      _radioMethod.addActionListener(this);
      // in declaration
      String assDeclLabel = RefactoringArb.getString(317);
      _radioDecl = new JRadioButton();
      ResourceUtils.resButton(_radioDecl, assDeclLabel);
      _radioDecl.setEnabled(canAssignInDecl);
      buttonGroup.add(_radioDecl);
      assignPanel.add(_radioDecl);
      _radioDecl.addActionListener(this);

      // in the ctor
      String assCtorLabel = RefactoringArb.getString(318);
      _radioCtor = new JRadioButton();
      _radioCtor.setEnabled(canAssignInCtor);
      ResourceUtils.resButton(_radioCtor, assCtorLabel);
      buttonGroup.add(_radioCtor);
      assignPanel.add(_radioCtor);
      _radioCtor.addActionListener(this);

      // Saved preferences are tried in the order declaration, constructor, method, each only if
      // that option is enabled.
      if (canAssignInDecl && settings.isBitSet(PREF_ASSIGN_IN_DECL)) {
        _radioDecl.setSelected(true);
      } else if (canAssignInCtor && settings.isBitSet(PREF_ASSIGN_IN_CTOR)) {
        _radioCtor.setSelected(true);
      } else if (canAssignInMethod && settings.isBitSet(PREF_ASSIGN_IN_METHOD)) {
        _radioMethod.setSelected(true);
      }

      // If no saved preference applies, the first enabled option wins in the order method,
      // declaration, constructor; if none is enabled, nothing is selected and updateOKButton keeps
      // OK disabled.
      if (buttonGroup.getSelection() == null) {
        // nothing is set, find one that works
        if (_radioMethod.isEnabled())
            _radioMethod.setSelected(true);
        else if (_radioDecl.isEnabled())
            _radioDecl.setSelected(true);
        else if (_radioCtor.isEnabled())
            _radioCtor.setSelected(true);
      }
    } else {
      assignPanel = null;
    }

    JLabel message = new JLabel();
    // The message label takes the name label's preferred size so its row keeps a fixed height.
    message.setPreferredSize(nameLabel.getPreferredSize());
    setMessageLabel(message);


    // Compose the layout
    Insets insets = new Insets(2, 2, 2, 2);
    if (typeComponent != null) {
      add(typeLabel,
          new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHEAST,
                                 GridBagConstraints.NONE, insets, 0, 0));
      add(typeComponent,
          new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                                 GridBagConstraints.HORIZONTAL, insets, 0, 0));
    }
    add(nameLabel,
        new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.NORTHEAST,
                               GridBagConstraints.NONE, insets, 0, 0));
    add(_nameComponent,
        new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                               GridBagConstraints.HORIZONTAL, insets, 0, 0));
    if (_replaceAll != null) {
      add(_replaceAll,
          new GridBagConstraints(0, 2, 2, 1, 1, 0, GridBagConstraints.NORTHWEST,
                                 GridBagConstraints.HORIZONTAL, insets, 0, 0));
    }

    if (assignPanel != null) {
      add(assignPanel,
          new GridBagConstraints(0, 3, 2, 1, 1, 1, GridBagConstraints.NORTHWEST,
                                 GridBagConstraints.HORIZONTAL, insets, 0, 0));
    }
    add(message,
        new GridBagConstraints(0, 9, 2, 1, 1, 1, GridBagConstraints.SOUTHWEST,
                               GridBagConstraints.HORIZONTAL, insets, 0, 0));

    // Runs last because it needs _nameComponent and the type selection that createTypeComponent
    // made.
    fillSuggestedNames();
  }


  /**
   * Looks up the class containing the expression, starting from its parent, and reports whether
   * that class declares any constructor.
   */
  private boolean hasConstructors() {
    SourceClass sourceClass =
      (SourceClass) Util.getAncestorOfClass(SourceClass.class, _sourceElement.getParent());
    Collection declaredConstructors = sourceClass.getDeclaredConstructors();
    return !declaredConstructors.isEmpty();
  }


  protected JComponent getDefaultFocusedComponent() {
    return _nameComponent;
  }


  protected String getHelpTopicID() {
    return _constant ? "f1_jrf_dintroduceconst_html" : "f1_jrf_dintroducefield_html";
  }


  /**
   * The OK button is enabled only when the name passes field or constant validation and, for
   * fields, one placement button is selected.
   */
  protected void updateOKButton() {
    if (isInitialized()) {
      final String fieldName = getFieldName();
      final NameValidation nameValidation =
        NameValidation.validateFieldName(fieldName, _constant, _sourceElement);
      String message = nameValidation.getMessage();
      boolean isValid = nameValidation.isValid();
      if (!_constant && !_radioMethod.isSelected() && !_radioDecl.isSelected()
          && !_radioCtor.isSelected()) {
        isValid = false;
      }
      setMessage(message, isValid);
      setOKButtonEnabled(isValid);
    }
  }


  protected String getTitle() {
    return _constant ? RefactoringArb.getString(65)
                     : RefactoringArb.getString(64);
  }


  /**
   * Returns the same value as PREF_ASSIGN_IN_METHOD.
   */
  protected int getDefaultPreferences() {
      return 1;
  }


  /**
   * Writes all three flags, so exactly the chosen one is set: choosing declaration sets
   * PREF_ASSIGN_IN_DECL and clears the method and constructor flags. The settings are left
   * untouched if the user never clicked a placement button.
   */
  protected void updateSettings(CopyableInteger settings) {
    if (_userHasChangedAssignment) {
      final int assignPlacement = getAssignPlacement();
      settings.setBit(PREF_ASSIGN_IN_METHOD, assignPlacement == ASSIGN_IN_METHOD);
      settings.setBit(PREF_ASSIGN_IN_DECL, assignPlacement == ASSIGN_IN_DECL);
      settings.setBit(PREF_ASSIGN_IN_CTOR, assignPlacement == ASSIGN_IN_CTOR);
    }
  }


  /**
   * Derives names from the selected type's raw name, stripping one array level: for String[] the
   * names come from String; with no selected type a null raw name is passed.
   */
  protected void fillSuggestedNames() {
    String rawName = null;
    JavaType selectedJavaType = getSelectedJavaType();
    if (selectedJavaType != null) {
      JavaType componentType =
        selectedJavaType.isArray() ? selectedJavaType.getComponentType() : selectedJavaType;
      rawName = componentType.getRawName();
    }
    List names =
      _constant ? VariableNaming.suggestConstantNames(_sourceElement, rawName)
                : VariableNaming.suggestFieldNames(_sourceElement, rawName);
    // The first suggestion becomes the default text, or an empty string when there is none.
    String preferredName = names.isEmpty() ? "" : names.get(0).toString();

    // refilling the model fires document events; keep the user's flag as it was
    boolean userChangedName = _userChangedName;

    ComboBoxEditor editor = _nameComponent.getEditor();
    // Captured before the model is cleared, because clearing and refilling can change the editor's
    // text.
    Object currentName = editor.getItem();
    _nameModel.removeAllElements();
    for (int i = 0; i < names.size(); i++) {
      Object name = names.get(i);
      _nameModel.addElement(name);
    }
    // A name the user typed is kept; otherwise the editor shows the first suggestion.
    Object newName = userChangedName ? currentName : preferredName;
    editor.setItem(newName);

    // Restores the flag, because the events fired by removeAllElements and setItem set it to true.
    _userChangedName = userChangedName;
  }


  /**
   * Returns the editor's current text, which may be a typed name rather than one of the
   * suggestions.
   */
  public String getFieldName() {
    ComboBoxEditor editor = _nameComponent.getEditor();
    Object item = editor.getItem();
    return item.toString();
  }

  /**
   * For fields, constructor is the result whenever neither the method nor the declaration button
   * is selected.
   */
  public int getAssignPlacement() {
    // no assignment for constants
    return (!_constant) ?
        (_radioMethod.isSelected() ? ASSIGN_IN_METHOD :
        (_radioDecl.isSelected() ? ASSIGN_IN_DECL : ASSIGN_IN_CTOR))
        : ASSIGN_IN_DECL;
  }


  // user has chosen a radio button
  public void actionPerformed(ActionEvent e) {
    // Only clicks on the three placement buttons mark the placement as chosen by the user, which
    // lets updateSettings save it.
    final Object source = e.getSource();
    if (source == _radioMethod || source == _radioDecl || source == _radioCtor) {
      _userHasChangedAssignment = true;
    }
  }
}
