/*
 * Dialog for extracting a method: a method-name field, a table of candidate parameters backed by
 * ParametersModel with buttons to reorder rows, and a static checkbox. The dialog listens to its
 * own buttons, to table selection and to model changes. Selection changes enable or disable the
 * move buttons, while model updates and moves rerun updateOKButton. Validation checks the method
 * name, then whether the source class already has a method with that name and the included
 * parameter types, then the parameter names. The first failure's message is shown and the OK
 * button is disabled.
 */
package oracle.jdevimpl.refactoring.oprs.extractMethod;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import oracle.ide.Context;
import oracle.ide.util.ResourceUtils;
import oracle.javatools.controls.nicetable.NiceTable;
import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.jdeveloper.refactoring.dialogs.BaseDialog;
import oracle.jdeveloper.refactoring.dialogs.CopyableInteger;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.util.NameValidation;

public class ExtractMethodDialog extends BaseDialog
  implements ActionListener, ListSelectionListener, TableModelListener {

  private static final String PREFERENCE_KEY = "EXTRACT_METHOD_PREFS";

  private ParametersModel _parametersModel;

  private JButton _moveUp;
  private JButton _moveDown;
  private JTable _table;
  private JCheckBox _staticCheckbox;
  private JTextField _nameField;

  /**
   * Builds the whole component tree at construction time. The parameters model starts empty and
   * can be filled afterwards through getModel.
   */
  public ExtractMethodDialog(Context context) {
    super(PREFERENCE_KEY, context);
    init();
  }

  /**
   * Lays out four rows in a GridBagLayout: the name label and field, the titled parameters panel
   * spanning both columns, the static checkbox, and a message label. Only the parameters panel has
   * vertical weight, so extra height goes to the table.
   */
  protected void init() {
    setLayout(new GridBagLayout());
    Insets insets = new Insets(2, 2, 2, 2);
    setPreferredSize(new Dimension(420, 240));

    JLabel nameLabel = new JLabel();
    _nameField = new JTextField();
    ResourceUtils.resLabel(nameLabel, _nameField, RefactoringArb.getString(143));
    updateOnChanges(_nameField);

    JPanel parameters = new JPanel(new GridBagLayout());
    _parametersModel = new ParametersModel();
    // With this listener, renaming a parameter or toggling its include box reaches tableChanged
    // and revalidates the dialog.
    _parametersModel.addTableModelListener(this);
    _table = new NiceTable(_parametersModel);

    ListSelectionModel selectionModel = _table.getSelectionModel();
    selectionModel.addListSelectionListener(this);
    _moveUp = new JButton();
    ResourceUtils.resButton(_moveUp, RefactoringArb.getString(144));
    _moveUp.addActionListener(this);

    _moveDown = new JButton();
    ResourceUtils.resButton(_moveDown, RefactoringArb.getString(145));
    _moveDown.addActionListener(this);

    JScrollPane scrollPane = new JScrollPane(_table);

    // The scroll pane spans two grid rows in column 0. The up button (row 0, anchored south) and
    // the down button (row 1, anchored north) therefore meet at the vertical middle beside the
    // table.
    parameters.add(scrollPane,
                   new GridBagConstraints(0,
                                          0,
                                          1,
                                          2,
                                          1,
                                          1,
                                          GridBagConstraints.NORTHWEST,
                                          GridBagConstraints.BOTH,
                                          insets,
                                          0,
                                          0));
    parameters.add(_moveUp,
                   new GridBagConstraints(1,
                                          0,
                                          1,
                                          1,
                                          0,
                                          1,
                                          GridBagConstraints.SOUTH,
                                          GridBagConstraints.HORIZONTAL,
                                          insets,
                                          0,
                                          0));
    parameters.add(_moveDown,
                   new GridBagConstraints(1,
                                          1,
                                          1,
                                          1,
                                          0,
                                          1,
                                          GridBagConstraints.NORTH,
                                          GridBagConstraints.HORIZONTAL,
                                          insets,
                                          0,
                                          0));
    parameters.setBorder(BorderFactory.createTitledBorder(RefactoringArb.getString(146)));

    _staticCheckbox = new JCheckBox();
    ResourceUtils.resButton(_staticCheckbox, RefactoringArb.getString(147));

    JLabel message = new JLabel();
    // Giving the message label the checkbox's preferred size keeps its row at a fixed height even
    // while its text is empty.
    message.setPreferredSize(_staticCheckbox.getPreferredSize());
    setMessageLabel(message);

    add(nameLabel,
        new GridBagConstraints(0,
                               0,
                               1,
                               1,
                               0,
                               0,
                               GridBagConstraints.WEST,
                               GridBagConstraints.NONE,
                               insets,
                               0,
                               0));
    add(_nameField,
        new GridBagConstraints(1,
                               0,
                               1,
                               1,
                               1,
                               0,
                               GridBagConstraints.WEST,
                               GridBagConstraints.HORIZONTAL,
                               insets,
                               0,
                               0));
    add(parameters,
        new GridBagConstraints(0,
                               1,
                               2,
                               1,
                               1,
                               1,
                               GridBagConstraints.NORTHWEST,
                               GridBagConstraints.BOTH,
                               insets,
                               0,
                               0));
    add(_staticCheckbox,
        new GridBagConstraints(0,
                               2,
                               2,
                               1,
                               1,
                               0,
                               GridBagConstraints.WEST,
                               GridBagConstraints.NONE,
                               insets,
                               0,
                               0));
    add(message,
        new GridBagConstraints(0,
                               3,
                               2,
                               1,
                               1,
                               0,
                               GridBagConstraints.WEST,
                               GridBagConstraints.NONE,
                               insets,
                               0,
                               0));

    setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    // Nothing is selected yet, so this starts both move buttons disabled.
    updateMoveButtons();
  }

  protected String getTitle() {
    return RefactoringArb.getString(142);
  }

  protected int getDefaultPreferences() {
    return 0;
  }

  private JavaHasType[] getArgumentTypes() {
    return _parametersModel.getArgumentTypes();
  }

  /**
   * Checks run in order and stop at the first failure: name syntax through NameValidation, then a
   * clash with an existing method in the source class, then the parameter names. When everything
   * passes, the message shown is the empty string returned by checkIdentifierNames.
   */
  protected void updateOKButton() {
    if (isInitialized()) {
      NameValidation nameValidation =
        NameValidation.validateMethodName(getName(), true);
      String message = nameValidation.getMessage();
      boolean valid = nameValidation.isValid();
      if (valid) {
        // Only included parameters contribute types, so unticking a parameter can create or remove
        // a clash. Example: with an existing foo(int), an included int a and an excluded String b,
        // the name foo is rejected as foo(int).
        if (NameValidation.isMethodAlreadyPresent(_parametersModel.getSourceClass(),
                                                  getName(),
                                                  getArgumentTypes())) {
          valid = false;
          message = RefactoringArb.format(148, getName());
        }
        if (valid) {
          // An empty string here means every parameter name passed; any other text is the error to
          // show.
          message = _parametersModel.checkIdentifierNames();
          if (message.length() != 0)
            valid = false;
        }
      }
      setMessage(message, valid);
      setOKButtonEnabled(valid);
    }
  }

  protected void updateSettings(CopyableInteger settings) {
  }

  protected JComponent getDefaultFocusedComponent() {
    return _nameField;
  }

  protected String getHelpTopicID() {
    return "f1_jrf_dextractmethod_html";
  }

  public ParametersModel getModel() {
    return _parametersModel;
  }

  /**
   * Returns the raw, untrimmed text, which is exactly what the validation checks.
   */
  public String getName() {
    return this._nameField.getText();
  }

  /**
   * The enabled flag and the checked state are set independently, so a caller can fix static on
   * while keeping the user from changing it.
   */
  public void setStatic(boolean enabled, boolean checked) {
    _staticCheckbox.setEnabled(enabled);
    _staticCheckbox.setSelected(checked);
  }

  public boolean isStatic() {
    return _staticCheckbox.isSelected();
  }

  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    if (source == _moveUp) {
      whenMoveUp();

    } else if (source == _moveDown) {
      whenMoveDown();
    }
  }

  /**
   * Reselects the moved row at its new index, so repeated clicks keep moving the same parameter.
   * The up button is enabled only for rows above 0 (see updateMoveButtons). Moving changes the
   * order of the argument types, so the OK button is rechecked.
   */
  private void whenMoveUp() {
    int selectedRow = _table.getSelectedRow();
    _parametersModel.moveUp(selectedRow);
    _table.getSelectionModel().setSelectionInterval(selectedRow - 1,
                                                    selectedRow - 1);
    updateOKButton();
  }

  /**
   * Mirror of whenMoveUp; the down button is enabled only when the selection is not the last row.
   */
  private void whenMoveDown() {
    int selectedRow = _table.getSelectedRow();
    _parametersModel.moveDown(selectedRow);
    _table.getSelectionModel().setSelectionInterval(selectedRow + 1,
                                                    selectedRow + 1);
    updateOKButton();
  }

  /**
   * With no selection, getSelectedRow is -1, which disables both buttons. Example with 3 rows: row
   * 0 enables only down, row 2 enables only up, and row 1 enables both.
   */
  private void updateMoveButtons() {
    int selectedRow = _table.getSelectedRow();
    int rowCount = _parametersModel.getRowCount();
    _moveUp.setEnabled(selectedRow > 0);
    _moveDown.setEnabled(selectedRow >= 0 && selectedRow < rowCount - 1);
  }

  /**
   * fireTableRowsUpdated from moveUp and moveDown also arrives with type UPDATE, so a move
   * revalidates here as well as in whenMoveUp and whenMoveDown.
   */
  public void tableChanged(TableModelEvent e) {
    if (e.getType() == TableModelEvent.UPDATE) {
      // For situations such as the selecting/deselecting parameter
      updateOKButton();
    }
  }

  /**
   * Fires on every selection change, including the reselection done after a move.
   */
  public void valueChanged(ListSelectionEvent e) {
    updateMoveButtons();
  }
}
