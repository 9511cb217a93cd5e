/*
 * Builds the dialog for turning an anonymous class into a named inner class. It has a name field
 * filled in from the superclass name, a two-column table with one checkbox row for each variable
 * passed in, and a static checkbox. updateOKButton checks the typed name against Java identifier
 * rules and against classes already declared in the owning class. After runDialog returns, the
 * caller reads getClassName, getVariableNames and isMakeStaticSelected.
 */
package oracle.jdevimpl.refactoring.oprs.convertanotoinner;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

import oracle.ide.Context;
import oracle.ide.util.ResourceUtils;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceVariable;
import oracle.jdeveloper.java.util.NamingUtil;
import oracle.jdeveloper.refactoring.dialogs.BaseDialog;
import oracle.jdeveloper.refactoring.dialogs.CopyableInteger;
import oracle.jdeveloper.resource.RefactoringArb;

/**
 * A dialog that prompts for an inner class name and
 * which parameters to include or exclude
 */

public class ConvertDialog extends BaseDialog
{
  private final static String PREFERENCE_KEY = "CVT_ANO2INNER_PREF";

  private JTextField _classNameField;
  private JTable _parameters;
  /**
   * Row i of _tableModel matches index i of this array, because init adds the rows in array order.
   */
  private SourceVariable[] _sourceVariables;
  private JCheckBox _makeStatic;
  private DefaultTableModel _tableModel;
  /**
   * The class being converted: its superclass gives the default name, and owningClassContains
   * scans its owning class for name clashes.
   */
  private SourceClass _anonymousClass;

  public ConvertDialog(Context context, 
                       SourceClass anonymousClass,
                       SourceVariable[] sourceVariables,
                       boolean canBeStatic)
  {
    super(PREFERENCE_KEY, context);
    _sourceVariables = sourceVariables;
    _anonymousClass = anonymousClass;
    // Both fields must be set before init runs, because init reads _anonymousClass and
    // _sourceVariables.
    init(canBeStatic);
  }

  private void init(boolean canBeStatic)
  {
    //-- Inner class name
    JLabel clabel = new JLabel();

    _classNameField = new JTextField();
    ResourceUtils.resLabel(clabel, _classNameField,
                           RefactoringArb.getString(117));

    // Sets a default class name
    _classNameField.setText("My" + _anonymousClass.getSuperclass().getName());
    // Passes the field to the base dialog's updateOnChanges so edits to it are tracked; the name
    // is checked in updateOKButton.
    updateOnChanges(_classNameField);

    //-- Parameters checkboxes
    JLabel paramLabel = new JLabel();

    // The model starts with no rows and two columns: column 0 holds the Boolean include flag and
    // column 1 the variable name, and getVariableNames reads them by these indexes.
    _tableModel = new DefaultTableModel(0, 2);
    DefaultTableColumnModel tableColumnModel = 
        new DefaultTableColumnModel();
    // The column model is filled by hand below, so the table shows only these two columns, each
    // with the renderer and editor picked for its value type.
    _parameters = new JTable(_tableModel, tableColumnModel);

    TableColumn includeCol = null;
    // The Boolean renderer and editor make each cell in column 0 an editable checkbox; width 10
    // keeps it narrow beside the 500-wide name column.
    includeCol = new TableColumn(0, 10, 
                                 _parameters.getDefaultRenderer(Boolean.class), 
                                 _parameters.getDefaultEditor(Boolean.class));
    includeCol.setHeaderValue(" ");
    tableColumnModel.addColumn(includeCol);

    TableColumn variableCol = null;
    variableCol = 
        new TableColumn(1, 500, _parameters.getDefaultRenderer(String.class), 
                        _parameters.getDefaultEditor(String.class));
    variableCol.setHeaderValue(RefactoringArb.getString(354));
    tableColumnModel.addColumn(variableCol);


    // Fill the table with data
    for (int i = 0; i < _sourceVariables.length; i++)
    {
        SourceVariable sourceVariable = _sourceVariables[i];

        String variableName = sourceVariable.getName();

        // Every variable starts included; the autoboxed true is the Boolean that getVariableNames
        // later casts back.
        Object[] row = { true, variableName };

        _tableModel.addRow(row);
    }

    ResourceUtils.resLabel(paramLabel, _parameters,
                           RefactoringArb.getString(355));

    _makeStatic = new JCheckBox();
    ResourceUtils.resButton(_makeStatic,
                            RefactoringArb.getString(356));
    // depends on whether the anonymous class can be made static
    _makeStatic.setSelected(canBeStatic);
    // Selected and enabled follow the same flag, so when the class cannot be static the box shows
    // unchecked and cannot be turned on.
    _makeStatic.setEnabled(canBeStatic);

    JLabel message = new JLabel();
    message.setPreferredSize(_classNameField.getPreferredSize());
    setMessageLabel(message);

    //-- Layout
    Insets ltInsets = new Insets(2, 2, 2, 2);

    // Add the class name
    add(clabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 
                                       GridBagConstraints.WEST,
                                       GridBagConstraints.NONE, ltInsets, 0, 0));
    add(_classNameField, new GridBagConstraints(1, 0, 1, 1, 1., 0.0, 
                                                GridBagConstraints.WEST,
                                                GridBagConstraints.HORIZONTAL,
                                                ltInsets, 0, 0));

    // Add the scroll pane containing the parameter table
    if (_sourceVariables.length > 0)
    {
        JScrollPane scrollPane = new JScrollPane(_parameters);
        scrollPane.setPreferredSize(new Dimension(100, 100));
        scrollPane.getViewport().setBackground(_parameters.getBackground());

        add(paramLabel, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE, ltInsets,
                                               0, 0));
        add(scrollPane, new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.BOTH, 
                                               ltInsets,
                                               0, 0));
    
    }
    //-- Specify static

    add(_makeStatic, new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0, 
                                            GridBagConstraints.WEST,
                                            GridBagConstraints.NONE, 
                                            ltInsets, 0, 0));

    //-- Status Label
    add(message, new GridBagConstraints(0, 9, 2, 1, 1.0, 0.0,
                                        GridBagConstraints.SOUTHWEST,
                                        GridBagConstraints.HORIZONTAL, 
                                        ltInsets, 0, 0));
  }


  protected JComponent getDefaultFocusedComponent()
  {
    return _classNameField;
  }

  protected int getDefaultPreferences()
  {
    return 0;
  }

  protected String getHelpTopicID()
  {
    return "f1_jrf_danontoinner_html";
  }

  protected String getTitle()
  {
    return RefactoringArb.getString(357);
  }

  protected void updateSettings(CopyableInteger i)
  {
  }

  /**
   * Does nothing until the dialog is initialized. The checks run in order and the first match
   * wins: an empty name turns OK off with no message; a name that fails the identifier check or is
   * a reserved word turns OK off with the same error; a lower-case first letter shows a message
   * but leaves OK on; a name already used in the owning class turns OK off. For example, "Helper"
   * passes every check and clears the message.
   */
  protected void updateOKButton()
  {
    if (isInitialized())
    {
      String error = "";
      boolean setOK = true;
      String className = getClassName();

      if (className.length() == 0)
      {
        setOK = false;
      }
      else if (!NamingUtil.isJavaIdentifier(className))
      {
        error = RefactoringArb.getString(109);
        setOK = false;
      }
      else if (NamingUtil.isJavaReservedWord(className))
      {
        error = RefactoringArb.getString(109);
        setOK = false;
      }
      else if (Character.isLowerCase(className.charAt(0)))
      {
        error = RefactoringArb.getString(96);
        // setOK stays true here, so the message appears while OK remains enabled.
        setOK = true;
      }
      else if (owningClassContains(className))
      {
        error = 
            MessageFormat.format(RefactoringArb.getString(358),
                                 new Object[]
              { className });
        setOK = false;
      }

      setMessage(error, setOK);

      setOKButtonEnabled(setOK);
    }
  }

  /**
    * Runs the dialog, then stops any cell editing still in progress.
    */
  public boolean runDialog()
  {
    boolean ret = super.runDialog();

    // Stop the active cell editor, if any
    TableCellEditor cellEditor = _parameters.getCellEditor();

    if (cellEditor != null)
        cellEditor.stopCellEditing();

    return ret;
  }

  /**
   * Compares the name exactly, case included, with the name of each class that getDeclaredClasses
   * returns; it returns false when that collection is empty.
   */
  private boolean owningClassContains(String className)
  {
    JavaClass owningClass = _anonymousClass.getOwningClass();

    Collection declaredClasses = owningClass.getDeclaredClasses();

    Iterator iterator = declaredClasses.iterator();

    while (iterator.hasNext())
    {
      JavaClass javaClass = (JavaClass)iterator.next();

      if (className.equals(javaClass.getName()))
          return true;
    }
    return false;
  }


  public String getClassName()
  {
    return _classNameField.getText();
  }

  /**
  * Get the variable names.
  * Return: an array with the names of the included variables; entries of excluded variables are left null
  */
  public String[] getVariableNames()
  {
    // The result has one slot per row, in the order the variables were passed in, and unchecked
    // rows stay null. For example, variables a, b, c with b unchecked give {"a", null, "c"}.
    int rowCount = _tableModel.getRowCount();

    String[] ret = new String[rowCount];

    for (int i = 0; i < ret.length; i++)
    {
      
      Boolean included = (Boolean)_tableModel.getValueAt(i, 0);

      // Auto-unboxes the Boolean that column 0 holds for every row added in init.
      if (included)
      {
          Object variableName = _tableModel.getValueAt(i, 1);

          ret[i] = (String)variableName;
      }
    }
    return ret;
  }
  
  public boolean isMakeStaticSelected()
  {
    // This is always false when canBeStatic was false, since the box was then unchecked and
    // disabled.
    return _makeStatic.isSelected();
  }

}
