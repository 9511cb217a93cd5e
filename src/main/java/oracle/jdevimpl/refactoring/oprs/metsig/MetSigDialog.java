/*
 * Swing panel that edits a method's signature (its name, return type, access level and parameter
 * list) and turns the edits into a ChangeMethodCriteria. The constructor captures the method, its
 * JavaProvider and a CallerContext, then init builds the form, fills it from the method and
 * restores two checkbox states from saved setting bits. While the user edits, updateOKButton
 * compares every field with the method to decide whether anything changed and whether the input is
 * valid. When the host JEWTDialog reports a "closed" change, vetoableChange runs canClose, which
 * validates again and may ask about reusing an existing method. getOperation then reads the fields
 * into criteria. The close check only applies after setDlg has registered this panel as a
 * listener.
 */
package oracle.jdevimpl.refactoring.oprs.metsig;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;

import oracle.bali.ewt.dialog.JEWTDialog;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.dialogs.MessageDialog;
import oracle.ide.util.ModelUtil;
import oracle.ide.util.ResourceUtils;
import oracle.javatools.parser.java.v2.CallerContext;
import oracle.javatools.parser.java.v2.JavaProvider;
import oracle.javatools.parser.java.v2.SourceFactory;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.JavaVariable;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.javatools.parser.java.v2.model.SourceVariable;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.util.Pair;
import oracle.jdeveloper.dialogs.ClassPackageBrowserV2;
import oracle.jdeveloper.java.util.NamingUtil;
import oracle.jdeveloper.refactoring.criteria.ChangeMethodCriteria;
import oracle.jdeveloper.refactoring.criteria.MetParam;
import oracle.jdeveloper.refactoring.dialogs.BaseDialog;
import oracle.jdeveloper.refactoring.dialogs.CopyableInteger;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.util.NameValidation;

public class MetSigDialog extends BaseDialog implements ActionListener,
                                                  ListSelectionListener, VetoableChangeListener {


  /**
   * Key handed to the superclass constructor together with the context; the saved settings integer
   * read by setDefaults and written by updateSettings belongs to it.
   */
  private static final String PREFERENCE_KEY = "PREF_METSIG";
  /**
   * Separate bits (1 and 2) so both checkbox states fit in one settings integer.
   */
  private static int PREF_ADD_TASKS = 0x1;
  private static int PREF_PREVIEW = 0x2;

  /**
   * The method being edited. It is the baseline for every change check and the source of the
   * provider, caller context and SourceFactory used for parsing.
   */
  private SourceMethod _sourceMethod;
  private JTextField _nameField;
  private JTextField _typeField;
  private JButton _typeBrowse;
  private JComboBox _accessField;
  private JTable _paramTable;
  private JButton _moveUp;
  private JButton _moveDown;
  private JButton _add;
  private JButton _remove;


  /**
   * Parameter rows. getOperation treats a row whose getVariableAt is non-null as an existing
   * parameter and a row with null as a newly added one.
   */
  private MetSigTableModel _paramTableModel;
  /**
   * Used with _callerContext by resolveType in canClose and by whenBrowse to turn type text into
   * JavaType objects.
   */
  private JavaProvider _javaProvider;
  private CallerContext _callerContext;
  private JCheckBox _addTasks;
  private JCheckBox _preview;
  /**
   * Set only in canClose, when the user confirms using an existing method with the same signature.
   * getOperation passes it to setUseExistingMethod.
   */
  private boolean _replace;


  public MetSigDialog(Context context, SourceMethod sourceMethod) {
    // The fields must be assigned before init, because init reads _sourceMethod to fill the form.
    super(PREFERENCE_KEY, context);
    _sourceMethod = sourceMethod;
    SourceFile owningFile = _sourceMethod.getOwningSourceFile();
    _javaProvider = owningFile.getProvider();
    _callerContext = CallerContext.createContext(_sourceMethod);
    init();
  }


  /**
   * Builds every component, fills each one from _sourceMethod, lays them out in a GridBagLayout
   * and finally applies saved defaults and button states.
   */
  private void init() {
    setPreferredSize(new Dimension(600, 400));
    Insets insets = new Insets(2, 2, 2, 2);
    
    JLabel nameLabel = new JLabel();
    _nameField = new JTextField();
    ResourceUtils.resLabel(nameLabel, _nameField, RefactoringArb.getString(208));
    updateOnChanges(_nameField);
    
    JLabel typeLabel = new JLabel();
    _typeField = new JTextField();
    ResourceUtils.resLabel(typeLabel, _typeField, RefactoringArb.getString(262));
    updateOnChanges(_typeField);
    _typeBrowse = new JButton("...");
    _typeBrowse.addActionListener(this);

    JLabel accessLabel = new JLabel();
    // The order of these entries matters because the setSelectedIndex call below selects by
    // index. The texts themselves are compared in updateOKButton and getOperation, so renaming an
    // entry means changing those comparisons too.
    _accessField =
        new JComboBox(new String[] { "public", "protected", "package private",
                                     "private" });
    ResourceUtils.resLabel(accessLabel, _accessField, RefactoringArb.getString(263));
    updateOnChanges(_accessField);
    
    String methodName = _sourceMethod.getName();
    _nameField.setText(methodName);
    // The return type shows its qualified name when it resolves and the written name otherwise.
    // For example, a written "List" that resolves shows as "java.util.List", while an unresolved
    // "Foo" stays "Foo".
    SourceTypeReference sourceReturnType = _sourceMethod.getSourceReturnType();
    JavaType resolvedType = sourceReturnType.getResolvedType();
    String typeValue;
    if (resolvedType == null) {
      typeValue = sourceReturnType.getName();
    } else {
      typeValue = resolvedType.getQualifiedName();
    }
    _typeField.setText(typeValue);
    // Picks the combo index from the modifiers in the order protected 1, package private 2,
    // private 3, and falls back to 0 (public).
    _accessField.setSelectedIndex((_sourceMethod.isProtected() ?  1 :  _sourceMethod.isPackagePrivate() ? 2 :  _sourceMethod.isPrivate() ? 3 : 0));
    
    // The model is loaded with the method's parameters before the table is built on it. The
    // selection listener lets valueChanged keep the move and remove buttons in step with the
    // selected row.
    _paramTableModel = new MetSigTableModel();
    _paramTableModel.setMethod(_sourceMethod);
    _paramTable =
        new ParamTable(_sourceMethod, _paramTableModel);
    _paramTable.getSelectionModel().addListSelectionListener(this);

    _moveUp = new JButton();
    _moveUp.addActionListener(this);
    ResourceUtils.resButton(_moveUp,   RefactoringArb.getString(264));

    _moveDown = new JButton();
    _moveDown.addActionListener(this);
    ResourceUtils.resButton(_moveDown, RefactoringArb.getString(265));
    
    _add = new JButton();
    _add.addActionListener(this);
    ResourceUtils.resButton(_add, RefactoringArb.getString(266));

    _remove = new JButton();
    _remove.addActionListener(this);
    ResourceUtils.resButton(_remove,   RefactoringArb.getString(267));
    
    
    JPanel paramPanel = new JPanel(new GridBagLayout());
    TitledBorder titledBorder = BorderFactory.createTitledBorder(RefactoringArb.getString(268));
    paramPanel.setBorder(titledBorder);
    JScrollPane scrollPane = new JScrollPane(_paramTable);
    // The table spans grid rows 0 to 4 of column 0 and takes all the extra space. The four buttons
    // stack in column 1, rows 0 to 3.
    paramPanel.add(scrollPane, new GridBagConstraints(0, 0, 1, 5, 1, 1,
                                                      GridBagConstraints.WEST,
                                                      GridBagConstraints.BOTH,
                                                      insets, 0, 0));

    paramPanel.add(_moveUp, new GridBagConstraints(1, 0, 1, 1, 0, 0,
                                                      GridBagConstraints.CENTER,
                                                      GridBagConstraints.HORIZONTAL,
                                                      insets, 0, 0));
    paramPanel.add(_moveDown, new GridBagConstraints(1, 1, 1, 1, 0, 0,
                                                      GridBagConstraints.CENTER,
                                                      GridBagConstraints.HORIZONTAL,
                                                      insets, 0, 0));
    paramPanel.add(_add, new GridBagConstraints(1, 2, 1, 1, 0, 0,
                                                      GridBagConstraints.CENTER,
                                                      GridBagConstraints.HORIZONTAL,
                                                      insets, 0, 0));
    paramPanel.add(_remove, new GridBagConstraints(1, 3, 1, 1, 0, 0,
                                                      GridBagConstraints.CENTER,
                                                      GridBagConstraints.HORIZONTAL,
                                                      insets, 0, 0));
    // Preselecting the first row gives the move and remove buttons a row to act on when the dialog
    // opens.
    if (_paramTableModel.getRowCount() > 0) {
      setSelectedRow(0);
    }
    // Any edit to the parameter rows re-runs updateOKButton, so the OK state follows table edits
    // as well as field edits.
    _paramTableModel.addTableModelListener(new TableModelListener() {
      public void tableChanged(TableModelEvent e) {
        updateOKButton();
      }
    });
    _addTasks = new JCheckBox();
    ResourceUtils.resButton(_addTasks, RefactoringArb.getString(269));
    _preview = new JCheckBox();
    ResourceUtils.resButton(_preview, RefactoringArb.getString(54));
    
    JLabel message = new JLabel();
    // Sizing the message label like the name field gives it a fixed height, so showing or clearing
    // a message does not shift the layout.
    message.setPreferredSize(_nameField.getPreferredSize());
    setMessageLabel(message);
    
    // Grid rows hold, in order: name (0), return type plus browse button in column 2 (1), access
    // (2), parameters (3), the two checkboxes (4 and 5) and the message (9). GridBagLayout gives
    // empty rows no height, so the message sits directly below the checkboxes.
    add(nameLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               insets, 0, 0));
    add(_nameField, new GridBagConstraints(1, 0, 2, 1, 1, 0,
                                                 GridBagConstraints.WEST,
                                                 GridBagConstraints.HORIZONTAL,
                                                 insets, 0, 0));
    
    add(typeLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               insets, 0, 0));
    add(_typeField, new GridBagConstraints(1, 1, 1, 1, 1, 0,
                                                 GridBagConstraints.WEST,
                                                 GridBagConstraints.HORIZONTAL,
                                                 insets, 0, 0));
    add(_typeBrowse,
        new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
                               GridBagConstraints.NONE, insets, 0, 0));
    
    // For an interface the combo is never added, but getOperation still reads its selection.
    JavaClass owningClass = _sourceMethod.getOwningClass();
    // Interfaces get no access row, but the combo still holds the value chosen by the
    // setSelectedIndex call above, and getOperation reads it.
    if (!owningClass.isInterface()) {
      add(accessLabel, new GridBagConstraints(0, 2, 1, 1, 0, 0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               insets, 0, 0));
      add(_accessField, new GridBagConstraints(1, 2, 2, 1, 1, 0,
                                                 GridBagConstraints.WEST,
                                                 GridBagConstraints.NONE,
                                                 insets, 0, 0));
    }
        
    add(paramPanel, new GridBagConstraints(0, 3, 3, 1, 1, 1,
                                                  GridBagConstraints.NORTHWEST,
                                                  GridBagConstraints.BOTH,
                                                  insets, 0, 0));

    add(_addTasks, new GridBagConstraints(0, 4, 3, 1, 1, 0,
                                          GridBagConstraints.NORTHWEST,
                                          GridBagConstraints.NONE,
                                          insets, 0, 0));

    add(_preview, new GridBagConstraints(0, 5, 3, 1, 1, 0,
                                         GridBagConstraints.NORTHWEST,
                                         GridBagConstraints.NONE,
                                         insets, 0, 0));
    add(message, new GridBagConstraints(0, 9, 3, 1, 1, 0,
                                        GridBagConstraints.SOUTHWEST,
                                        GridBagConstraints.HORIZONTAL,
                                        insets, 0, 0));
    // setDefaults must run after the checkboxes exist. updateButtons sets the first enable states
    // from the row selected above.
    setDefaults();
    updateButtons();
  }

  private void setDefaults() {
    // Preview is forced on and locked when Util.isPreviewOnly reports the method as preview-only.
    // Otherwise both checkboxes come from their saved bits.
    CopyableInteger settings = getSettings();
    _addTasks.setSelected(settings.isBitSet(PREF_ADD_TASKS));
    if (Util.isPreviewOnly(_sourceMethod)) {
      _preview.setSelected(true);
      _preview.setEnabled(false);
    } else {
      _preview.setSelected(settings.isBitSet(PREF_PREVIEW));
    }
  }

  protected JComponent getDefaultFocusedComponent() {
    // Focus goes to the parameter table when it has rows, and to the name field when the method
    // has no parameters.
    JComponent ret;
    int rowCount = _paramTable.getRowCount();
    if (rowCount == 0) {
      ret = _nameField;
    } else {
      ret = _paramTable;
    }
    return ret;
  }

  @Override
  protected void updateSettings(CopyableInteger settings) {
    // Counterpart of setDefaults: writes each checkbox into its own bit of the settings integer.
    settings.setBit(PREF_ADD_TASKS, _addTasks.isSelected());
    settings.setBit(PREF_PREVIEW, _preview.isSelected());
  }

  @Override
  protected int getDefaultPreferences() {
    // Zero leaves both PREF_ADD_TASKS and PREF_PREVIEW clear.
    return 0;
  }


  @Override
  protected String getHelpTopicID() {
    return "f1_jrf_dchangemethod_html";
  }


  protected String getTitle() {
    return RefactoringArb.getString(162);
  }


  protected void updateOKButton() {
    // OK is enabled only when at least one part of the signature differs from _sourceMethod and
    // all checks pass. Once changed becomes true, each later "(changed) ? true :" keeps it true
    // and skips the remaining comparison. The checks run in order: name validity, parameter names,
    // then return type. A later check runs only while the earlier ones are valid.
    if (isInitialized()) {
      boolean changed = false;
      String methodName = _nameField.getText();
      changed = !_sourceMethod.getName().equals(methodName);
      NameValidation nameValidation =
        NameValidation.validateMethodName(methodName, true);
      // Compares the combo text with the method's current modifier. For example, a private method
      // with "public" selected makes isPublic() false, so changed becomes true.
      String accessibility = _accessField.getSelectedItem().toString();
      
      if ("public".equals(accessibility)) {
        changed = (changed) ? true : !_sourceMethod.isPublic();
      } else if ("private".equals(accessibility)) {
        changed = (changed) ? true : !_sourceMethod.isPrivate();
      } else if ("protected".equals(accessibility)) {
        changed = (changed) ? true : !_sourceMethod.isProtected();
      } else if ("package private".equals(accessibility)) {
        changed = (changed) ? true : !_sourceMethod.isPackagePrivate();
      }

      boolean isValid = nameValidation.isValid();
      String message = nameValidation.getMessage();
      if (isValid) {
        // Check for naming conflicts in the parameter table.
        int rowCount = _paramTableModel.getRowCount();
        // A different row count marks a change at once. The per-row comparisons below then
        // short-circuit, which keeps params[i] from being read past the end of the original
        // parameters. params stays null when the method has no parameters, so the comparisons are
        // also skipped for added rows.
        Collection<JavaVariable> sourceParameters = _sourceMethod.getParameters();
        changed = (changed) ? true : sourceParameters.size() != rowCount;
        JavaVariable[] params = null;
        if (!sourceParameters.isEmpty()) {
          params = sourceParameters.toArray(new JavaVariable[0]);
        }
        for (int i = 0; isValid && i < rowCount; i++) {
          String name_i = _paramTableModel.getStringAt(i, MetSigTableModel.COL_NAME);
          changed = (changed) ? true :  (params != null && !params[i].getName().equals(name_i));
          String type_i = _paramTableModel.getStringAt(i, MetSigTableModel.COL_TYPE);
          // Types are compared against the simplified form of the original unresolved type, so a
          // row still holding that text counts as unchanged.
          changed = (changed) ? true :  (params != null && !params[i].getUnresolvedType().getSimplifiedName().equals(type_i));
          // Each name is compared only with the rows after it, and the first duplicate stops both
          // loops. For example, with names "a", "b", "a", the check i=0, j=2 matches, and the
          // message becomes string 270 followed by "a".
          for (int j = i + 1; isValid && j < rowCount; j++) {
            String name_j = _paramTableModel.getStringAt(j, MetSigTableModel.COL_NAME);
            if (name_i.equals(name_j)) {
              isValid = false;
              message =
                RefactoringArb.getString(270) +
                name_j;
            }
          }
        }
      }
      // An unresolvable return type disables OK but keeps the name-validation message, because no
      // new message is set for it.
      if (isValid) { // check the return type
        String newType = _typeField.getText();
        changed = (changed) ? true : !_sourceMethod.getSourceReturnType().getName().equals(newType);
        SourceFile owningSourceFile = _sourceMethod.getOwningSourceFile();
        if (!isValidTypeName(newType, owningSourceFile)) {
          isValid = false;
        }
      }
      setMessage(message, isValid);
      // A valid but unchanged signature leaves OK disabled.
      setOKButtonEnabled(changed && isValid);
    }
  }
  /**
   * Tests whether we should get out of dialog because data is correct
   * @param evt
   * @throws PropertyVetoException
   */
  public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
    // Only a "closed" event whose new value is TRUE is checked. Throwing the veto keeps the dialog
    // open when canClose finds a problem.
    if (evt.getPropertyName().equals("closed") && Boolean.TRUE.equals(evt.getNewValue())) {
      boolean canClose = canClose();
      if (!canClose) {
        throw new PropertyVetoException("", evt);
      }
    }
  }

  @Override
  public void setDlg(JEWTDialog dlg) {
    // Registering this panel as a vetoable listener is what makes closing the dialog run canClose.
    super.setDlg(dlg);
    dlg.addVetoableChangeListener(this);
  }

  /**
   * Tests whether refactoring input is correct.
   * @return true if everything is OK
   */
  private boolean canClose() {
    // Committing any cell that is still being edited first means the checks below read the typed
    // value from the model. The checks run in order: method name, return type, each parameter row,
    // then a search for a same-signature method. The first error found sets errorMessage, which
    // skips every later step.
    stopEditing();
    JComponent errorComponent = null;
    String errorMessage = null;
    int editParamRow = -1;
    int editParamColumn = -1;
    String newMethodName = _nameField.getText();
    if (!NamingUtil.isJavaIdentifier(newMethodName)) {
      errorMessage =
          RefactoringArb.getString(77);
      errorComponent = _nameField;
    }
  
    if (errorMessage == null) {
      String newType = _typeField.getText();
      SourceFile owningSourceFile = _sourceMethod.getOwningSourceFile();
      if (!isValidTypeName(newType, owningSourceFile)) {
        // invalid return type
        errorMessage =
            RefactoringArb.getString(271);
        errorComponent = _typeField;
      }
    }
    String[] typeNames = null;
    if (errorMessage == null) {
      int rowCount = _paramTableModel.getRowCount();
      typeNames = new String[rowCount];
      // Stops at the first bad row, selects it and remembers which column to edit. typeNames is
      // filled only for rows that passed.
      for (int i = 0; errorMessage == null && i < rowCount; i++) {
        Pair invalidData = findParameterRowError(i);
        if (invalidData != null) {
          setSelectedRow(i);
          errorMessage = invalidData.first.toString();
          editParamRow = i;
          editParamColumn = (Integer)invalidData.second;
          errorComponent = _paramTable;
        } else {
          typeNames[i] = _paramTableModel.getStringAt(i, MetSigTableModel.COL_TYPE);
        }
      }
    }
    JavaMethod methodWithSameSig = null;
    if (errorMessage == null) {
      boolean allValidTypes = true;
      // typeNames is never null here, because errorMessage is null only when the parameter-row
      // check above, which creates typeNames, has run.
      JavaType[] types = new JavaType[typeNames.length];
      for (int i = 0; allValidTypes && i < typeNames.length; i++) {
        String typeName = typeNames[i];
        // If any parameter type fails to resolve, the duplicate-signature search is skipped, and
        // no error is raised for it here.
        JavaType javaType = resolveType(_javaProvider, _callerContext, typeName);
        if (javaType != null) {
          types[i] = javaType;
        } else {
          allValidTypes = false;
        }
      }
      if (allValidTypes) {
        // A clash is a method in the enclosing class with the new name and the new parameter types
        // that is not the edited method itself and has the same static-ness.
        SourceClass enclosingClass = _sourceMethod.getEnclosingClass();
        JavaMethod
          javaMethod = enclosingClass.getMethod(newMethodName, types);
        if (javaMethod != null && !_sourceMethod.equals(javaMethod)
            && _sourceMethod.isStatic() == javaMethod.isStatic()) {
          methodWithSameSig = javaMethod;
        }
      }
    }
    
    boolean ret;
    if (errorMessage != null) {
      ret = false;
      // After the error dialog, focus moves to the failing component. For a parameter error, the
      // failing cell opens for editing. This is queued with invokeLater so it runs once the
      // current event handling has finished.
      MessageDialog.error(Ide.getMainWindow(), errorMessage, getTitle(),
                          null);
      final JComponent componentToFocus = errorComponent;
      final int epr = editParamRow, epc = editParamColumn;
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          componentToFocus.requestFocus();
          if (epr != -1) {
            _paramTable.editCellAt(epr, epc);
          }
        }
      });
    } else {
      ret = true;
      if (methodWithSameSig != null) {
        // There is an existing method with the same signature.
        String message =
          MessageFormat.format(RefactoringArb.getString(272),
                               Util.getFullMethodName(methodWithSameSig, true, true,
                                                      false),
                               Util.getFullMethodName(_sourceMethod, true, false,
                                                      false),
                               Util.getFullMethodName(methodWithSameSig, true, false,
                                                      false));
        // Confirming sets _replace and lets the dialog close. Declining keeps the dialog open
        // without showing an error.
        boolean replace =
          MessageDialog.confirm(Ide.getMainWindow(),
                                message, getTitle(),
                                "f1_jrf_dchangemethodreplace_html",
                                true);
        if (replace) {
          _replace = true;
        } else {
          // cancel
          ret = false;
        }
      }
    }
    return ret;
  }

  
  /**
   * Resolves a possibly multi-dimensional array type
   * to a single code model object.
   * @param typeName name of type
   * @return the resolved type
   */
  static JavaType resolveType(JavaProvider javaProvider, CallerContext callerContext,
                                      String typeName) {
    // The brackets are stripped to resolve the element type. Each '[' then adds one array
    // dimension. For example, "String[][]" resolves "String" and counts 2, so getArrayType is
    // asked for a two-dimensional String array.
    String trimmedType = typeName.replaceAll("[\\[\\]]", "");
    JavaType javaType = callerContext.resolveTypeName(trimmedType);
    int pos;
    int dimension = 0;
    // Each pass cuts the text after the next '[', so the loop runs once per '['.
    while ((pos = typeName.indexOf('[')) != -1) {
      typeName = typeName.substring(pos + 1);
      dimension++;
    }
    return javaProvider.getArrayType(javaType, dimension);
  }

  /**
   * Indicates whether a type name can be parsed and resolved
   * in the given source file.
   *@param typeName the type name to check; an empty name is invalid.
   *@param sourceFile the file in which the name is resolved.
   *@return true if the type name resolves to a type.
   */
  static boolean isValidTypeName(String typeName, SourceFile sourceFile) {
      // The text is parsed with the given file's SourceFactory. It fails when parsing yields no
      // reference or when the reference does not resolve.
      if ("".equals(typeName)) {
          return false;
      }
      SourceFactory factory = sourceFile.getFactory();
      SourceTypeReference sourceTypeReference = factory.createTypeFromText(typeName);
      if (sourceTypeReference != null) {
          JavaType resolvedType = sourceTypeReference.getResolvedType();
          if (resolvedType != null) {
              return true;
          }
      }
      return false;
  }
  
  /**
   * 
   * @param i
   * @return pair of error message and column or null if no error
   */
  private Pair findParameterRowError(int i) {
    // check name
    String newName = _paramTableModel.getStringAt(i, MetSigTableModel.COL_NAME);
    // Returns a pair of message text and the Integer column to edit, checking name, then type,
    // then (only for added rows) the default value. canClose uses the pair to show the message and
    // open that cell.
    if (!NamingUtil.isJavaIdentifier(newName)) {
      return new Pair(RefactoringArb.getString(74),
                      new Integer(MetSigTableModel.COL_NAME));
    }

    // Type
    String newType = _paramTableModel.getStringAt(i, MetSigTableModel.COL_TYPE);
    SourceFile owningSourceFile = _sourceMethod.getOwningSourceFile();
    if (!isValidTypeName(newType, owningSourceFile)) {
      // A type that does not resolve and has no '.' gets a message asking for a fully qualified
      // name. One that already contains a dot gets the generic message 74.
      if (newType.indexOf('.') == -1) {
        return new Pair("Invalid parameter type: requires fully qualified name.", new Integer(MetSigTableModel.COL_TYPE));
      } else {
        return new Pair(RefactoringArb.getString(74),
                        new Integer(MetSigTableModel.COL_TYPE));
      }
    }

    // Validate the default value.   
    SourceVariable sourceVariable = _paramTableModel.getVariableAt(i);
    // Only added rows have a null variable. Existing parameters keep their call sites, so they
    // skip the default-value checks. The order of checks is: quote balance, then non-empty, then
    // parsing.
    if (sourceVariable == null) {
      String defaultValue = _paramTableModel.getStringAt(i, MetSigTableModel.COL_DEFAULT);   
     
      if (!isValidDefaultValue(defaultValue)) {
        String message =
          MessageFormat.format(RefactoringArb.getString(274),
                               newName);
        return new Pair(message, new Integer(MetSigTableModel.COL_DEFAULT));
      }
      
      // nothing to eval
      if(ModelUtil.hasLength(defaultValue) == false)
      {
        String message =
         MessageFormat.format(RefactoringArb.getString(273),
                              newName);
        return new Pair(message, new Integer(MetSigTableModel.COL_DEFAULT));
      }
      
      SourceFactory factory = owningSourceFile.getFactory();
      // The default must parse as an expression with the file's factory. A null result means it
      // does not.
      SourceExpression sourceExpression =
        factory.createExpression(defaultValue);
      if (sourceExpression == null)
      {
          String message =
            MessageFormat.format(RefactoringArb.getString(274),
                                 newName);
          return new Pair(message, new Integer(MetSigTableModel.COL_DEFAULT));
      }     
    }
    return null;
  }

  public void actionPerformed(ActionEvent e) {
    // Dispatches on the component that fired the event. Each button registered this panel as its
    // listener in init.
    Object source = e.getSource();
    if (source == _typeBrowse) {
      whenBrowse();
    } else if (source == _moveUp) {
      whenMoveUp();
    } else if (source == _moveDown) {
      whenMoveDown();
    } else if (source == _add) {
      whenAdd();
    } else if (source == _remove) {
      whenRemove();
    }
  }
  /**
   * Invoke project dialog box and pick one class or package
   */
  private void whenBrowse() {
    // The browser starts at the qualified name of the field's type with its brackets stripped. For
    // example, "List[]" starts at the qualified name of List. A single chosen entry replaces the
    // whole field text, brackets included.
    String initialType = _typeField.getText();
    String trimmedType = initialType.replaceAll("[\\[\\]]", "");
    JavaType javaType = _callerContext.resolveTypeName(trimmedType);
    String fqTypeName;
    if (javaType != null) {
      fqTypeName = javaType.getQualifiedName();
    } else {
      fqTypeName = initialType;
    }
    String[] newType =
        ClassPackageBrowserV2.browseClassOrPackage(this, getContext().getProject(),
                                       2,
                                       false, null, fqTypeName);
    if (newType != null && newType.length == 1) {
      _typeField.setText(newType[0]);
    }
  }
  
  private void whenMoveUp() {
    // updateButtons enables this button only when row > 0, so selectedRow - 1 is at least 0.
    // Editing stops first so a pending edit is committed to the row before it moves.
    int selectedRow = _paramTable.getSelectedRow();
    stopEditing();
    _paramTableModel.moveRow(selectedRow, selectedRow, selectedRow - 1);
    setSelectedRow(selectedRow - 1);
  }


  private void whenMoveDown() {
    // Enabled only below the last row, so selectedRow + 1 stays within the table.
    int selectedRow = _paramTable.getSelectedRow();
    stopEditing();
    _paramTableModel.moveRow(selectedRow, selectedRow, selectedRow + 1);
    setSelectedRow(selectedRow + 1);
  }

  private void stopEditing() {
    // When no cell is being edited, getCellEditor returns null and nothing happens.
    TableCellEditor cellEditor = _paramTable.getCellEditor();
    if (cellEditor != null) {
      cellEditor.stopCellEditing();
    }
  }
  
  private void whenAdd() {
    // If any row has a blank name or type, that row is selected instead of adding a new one, so at
    // most one incomplete row exists at a time.
    boolean hasEmptyRow = false;
    int rowCount = _paramTableModel.getRowCount();
    for (int i = 0; !hasEmptyRow && i < rowCount; i++) {
      if (_paramTableModel.getStringAt(i, MetSigTableModel.COL_NAME).length() == 0 ||
          _paramTableModel.getStringAt(i, MetSigTableModel.COL_TYPE).length() == 0) {
        setSelectedRow(i);
        hasEmptyRow = true;
      }
    }
    if (!hasEmptyRow) {
      // With no selection, getSelectedRow is -1, so the new row goes in at index 0. Otherwise it
      // goes in just below the selection, and its type cell opens for editing.
      int selectedRow = _paramTable.getSelectedRow();
      _paramTableModel.addRow(selectedRow + 1);
      setSelectedRow(selectedRow + 1);
      _paramTable.requestFocus();
      _paramTable.editCellAt(selectedRow + 1, MetSigTableModel.COL_TYPE);
    }
  }
  private void whenRemove() {
    // Confirmation is asked only for an existing parameter that some expression in the method body
    // resolves to. New rows and unused parameters are removed directly.
    int selectedRow = _paramTable.getSelectedRow();
    SourceVariable removedVariable = _paramTableModel.getVariableAt(selectedRow);
    boolean canRemove = true;
    if (removedVariable != null && isUsed(_sourceMethod, removedVariable)) {
      int confirm =
        JOptionPane.showConfirmDialog(this,
                                      RefactoringArb.getString(275),
                                      RefactoringArb.getString(162),
                                      JOptionPane.YES_NO_OPTION,
                                      JOptionPane.QUESTION_MESSAGE);
      canRemove = confirm == JOptionPane.YES_OPTION;
    }
    if (canRemove) {
      _paramTableModel.removeRow(selectedRow);
      // selectedRow was below the old count, so it is always at most the new count and the
      // selection moves up one row. For example, removing row 2 of 3 selects row 1, while removing
      // row 0 leaves nothing selected.
      if (selectedRow <= _paramTableModel.getRowCount()) {
        selectedRow--;
      }
      if (selectedRow >= 0) {
        setSelectedRow(selectedRow);
      }
    }
  }

  private static boolean isUsed(SourceElement sourceElement, SourceVariable removedVariable) {
    // Depth-first search of the source tree. It returns true as soon as any expression resolves to
    // the given variable.
    if (sourceElement instanceof SourceExpression) {
      SourceExpression sourceExpression = (SourceExpression)sourceElement;
      JavaHasType resolvedObject = sourceExpression.getResolvedObject();
      if (removedVariable.equals(resolvedObject)) {
        return true;
      }
    }
    List children = sourceElement.getChildren();
    for (int i = 0; i < children.size(); i++) {
      SourceElement childElement = (SourceElement)children.get(i);
      if (isUsed(childElement, removedVariable)) {
        return true;
      }
    }
    return false;
  }


  private void setSelectedRow(int selectedRow) {
    ListSelectionModel selectionModel = _paramTable.getSelectionModel();
    // Selecting a one-row interval fires valueChanged, which refreshes the button states.
    selectionModel.setSelectionInterval(selectedRow, selectedRow);
  }
  
  public void valueChanged(ListSelectionEvent e) {
    updateButtons();
  }

  private void updateButtons() {
    // Example with 3 rows and row 2 selected: up is enabled, down is disabled because 2 < 2 fails,
    // and remove is enabled. With no selection (row -1), all three are disabled.
    int row = _paramTable.getSelectedRow();
    _moveUp.setEnabled(row > 0);
    _moveDown.setEnabled(0 <= row && row < _paramTableModel.getRowCount() - 1);
    _remove.setEnabled(row >= 0);
  }

  public ChangeMethodCriteria getOperation() {
    // Builds one MetParam per kept row, in table order. For an existing parameter it records the
    // original index, with null for a type or name that did not change. For example, original (int
    // a, String b) with rows b, then a renamed to x, gives (1, null, null) and (0, null, "x").
    ArrayList metParams = new ArrayList();
    int rowCount = _paramTableModel.getRowCount();
    List parameters = new ArrayList(_sourceMethod.getParameters());
    for (int row = 0; row < rowCount; row++) {
      SourceVariable sourceVariable = _paramTableModel.getVariableAt(row);
      String tableTypeName = _paramTableModel.getStringAt(row, MetSigTableModel.COL_TYPE);
      String tableParamName = _paramTableModel.getStringAt(row, MetSigTableModel.COL_NAME);
      if (sourceVariable != null) {
        // indexOf finds the original position, because the list copies the method's parameters in
        // order.
        int oldPosition = parameters.indexOf(sourceVariable);
        SourceTypeReference variableSourceType = sourceVariable.getSourceType();
        String newType;
        // A null newType tells the criteria to keep the parameter's existing type.
        if (ChangeMethodCriteria.isSameType(variableSourceType, tableTypeName)) {
          newType = null;
        } else {
          newType = tableTypeName;
        }
        String oldVariableName = sourceVariable.getName();
        String newName;
        if (oldVariableName.equals(tableParamName)) {
          newName = null;
        } else {
          newName = tableParamName;
        }
        MetParam metParam =
          new MetParam(oldPosition, newType, newName, null);
        metParams.add(metParam);
      } else {
        // An added row with an empty name produces no MetParam and is dropped.
        if (tableParamName.length() != 0) {
          // new parameter
          String defaultValue = _paramTableModel.getStringAt(row, MetSigTableModel.COL_DEFAULT);
          SourceFactory factory = _sourceMethod.getOwningSourceFile().getFactory();
          // The type text is parsed again, and its qualified name is stored for the new parameter
          // together with its default value.
          SourceTypeReference typeRef = factory.createTypeFromText(tableTypeName);
          JavaType type = typeRef.getResolvedType();
          MetParam metParam =
          new MetParam(-1, type.getQualifiedName(), tableParamName,
                       defaultValue);
          metParams.add(metParam);
        }
      }
    }
    MetParam[] params = (MetParam[])metParams.toArray(new MetParam[metParams.size()]);
    ChangeMethodCriteria ret = new ChangeMethodCriteria(_sourceMethod, params);
    String newMethodName = _nameField.getText();
    ret.setNewMethodName(newMethodName);
    
    String newTypeName = _typeField.getText();
    ret.setNewReturnType(newTypeName);

    // Read from the combo even when the access row was not added for an interface.
    String accessibility =  _accessField.getSelectedItem().toString();
    // modifier bits: public 1, private 2, protected 4, package private 0
    int accessibi = accessibility.equals("public") ? 1  :
                    accessibility.equals("protected") ? 4 :
                    accessibility.equals("private") ? 2 :
                    0;
    
    
    ret.setAccessibility(accessibi);    
    // Each checkbox and the replace choice made in canClose are copied straight into the criteria.
    ret.setUseTaks(_addTasks.isSelected());
    ret.setPreview(_preview.isSelected());
    ret.setUseExistingMethod(_replace);   
    return ret;
  }

  /**
   * Indicates whether a default value has balanced surrounding quotes.
   * @param defaultValue the value to check.
   * @return <code>true</code> if the value is null or empty, or if it
   * either starts and ends with a quote or does neither.
   * <code>false</code> otherwise.
   */
  private boolean isValidDefaultValue(String defaultValue) {
  
    // Examples: "\"a\"" and "42" pass, while "\"a" and "a\"" fail. A lone "\"" passes because its
    // first and last character are the same quote.
    boolean valid = true;
    
   if (defaultValue == null || defaultValue.length() == 0) {
      return true;
    }
   
    // if there is a quote on one side, there must be a quote on the other
    int start = 0;
    int end = defaultValue.length() - 1;

    
    // A value that opens with a quote must also close with one.
    if (defaultValue.charAt(start) == '"' && defaultValue.charAt(end) != '"')
    {
      return false;
    }
    
    
    // A value that closes with a quote must also open with one.
    if (defaultValue.charAt(start) != '"' && defaultValue.charAt(end) == '"')
    {      
      return false;
    }
    
    
    return valid;

  }
}
