/*
 * Table model for the extract-method parameters. It keeps ParameterEntry rows in an ordered list,
 * and that order is also the order of the types from getArgumentTypes. Cell reads, writes and
 * column classes are delegated to each entry. The controller set with setController supplies the
 * source class and the used-identifier check, so it must be set before those methods are called.
 */
package oracle.jdevimpl.refactoring.oprs.extractMethod;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.jdeveloper.java.util.NamingUtil;
import oracle.jdeveloper.resource.RefactoringArb;

public class ParametersModel extends AbstractTableModel {
  static final int COL_NAME = 0;
  static final int COL_INCLUDED = 1;

  /**
   * Raw list holding only ParameterEntry objects; getEntry casts each element back.
   */
  private ArrayList _parameters = new ArrayList();
  private ExtractMethodController _methodController;

  public ParametersModel() {
  }

  public SourceClass getSourceClass() {
    return _methodController.getSourceClass();
  }

  /**
   * Returns the message for the first problem found, or an empty string when all names pass. Rows
   * are checked in order: first whether the name is a valid identifier and not a reserved word,
   * then whether it is already used in the extracted block, then whether it equals another row's
   * name. Excluded rows are checked as well. Example: two rows both named count give the duplicate
   * message for count at row 0.
   */
  public String checkIdentifierNames() {
    for (int i = 0; i < _parameters.size(); i++) {
      String cname = ( getEntry(i)).getName();
      if (!NamingUtil.isJavaIdentifier(cname))
        return RefactoringArb.getString(74);

      if (NamingUtil.isJavaReservedWord(cname))
        return RefactoringArb.getString(74);

      if (_methodController.isIdentifierUsedInBlock(cname))
        return RefactoringArb.format(149, cname);


      for (int j = 0; j < _parameters.size(); j++)
        if (i != j && cname.equals(getEntry(j).getName()))
          return RefactoringArb.format(150, cname);
    }
    return "";
  }

  /**
   * Collects types only from included rows, in table order. Every parameter is expected to be a
   * Var, since each one is cast before its type is read.
   */
  public JavaHasType[] getArgumentTypes() {
    ArrayList types = new ArrayList(_parameters.size());
    for (int i = 0; i < _parameters.size(); i++) {
      ParameterEntry entry = getEntry(i);
      if (entry.isIncluded()) {
        Var variable = ( Var )entry.getParam();
        types.add(variable.getJavaType());
      }
    }

    JavaHasType[] result = new JavaHasType[types.size()];
    result = ( JavaHasType[] )types.toArray(result);
    return result;
  }

  public void setController(ExtractMethodController ctrl) {
    this._methodController = ctrl;
  }

  public void addParameter(Object parameter, String parameterName) {
    _parameters.add(new ParameterEntry(parameter, parameterName));
  }

  public int getColumnCount() {
    return 2;
  }

  public int getRowCount() {
    return _parameters.size();
  }

  public ParameterEntry getEntry(int rowIndex) {
    return ( ParameterEntry )_parameters.get(rowIndex);
  }

  /**
   * Matches by identity rather than equals, and returns null when no row holds that object.
   */
  public ParameterEntry getEntry(Object param) {
    for (int i = 0; i < _parameters.size(); i++) {
      ParameterEntry parameterEntry = ( ParameterEntry )_parameters.get(i);
      if (parameterEntry._param == param) {
        return parameterEntry;
      }
    }
    return null;
  }

  public Object getValueAt(int rowIndex, int columnIndex) {
    ParameterEntry parameterEntry = getEntry(rowIndex);
    return parameterEntry.getValueAt(columnIndex);
  }

  public Class getColumnClass(int columnIndex) {
    return ParameterEntry.getColumnClass(columnIndex);
  }

  public String getColumnName(int column) {
    switch (column) {
    case COL_NAME:
      return RefactoringArb.getString(330);

    case COL_INCLUDED:
      return RefactoringArb.getString(329);
    }
    return null;
  }

  public static int getColumnWidth(int column) {
    switch (column) {
    case COL_NAME:
      return 500;

    case COL_INCLUDED:
      return 10;
    }
    return 10;
  }

  /**
   * Every cell is editable, both the name and the include flag.
   */
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    return true;
  }

  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    ParameterEntry entry = getEntry(rowIndex);
    entry.setValueAt(columnIndex, aValue);
    // The UPDATE event fired here is what makes ExtractMethodDialog revalidate.
    fireTableCellUpdated(rowIndex, columnIndex);
  }

  //
  // Moving a row up.
  //
  public void moveUp(int row) {
    // Removing and then inserting at row - 1 swaps the row with the one above it. Example: [a,b,c]
    // with moveUp(2) gives [a,c,b], and rows 1 and 2 are reported as changed. Row 0 has no row
    // above; the dialog enables up only for rows above 0.
    Object parameterEntry = _parameters.remove(row);
    _parameters.add(row - 1, parameterEntry);
    fireTableRowsUpdated(row - 1, row);
  }

  //
  // Moving a row down.
  //
  public void moveDown(int row) {
    // Example: [a,b,c] with moveDown(0) gives [b,a,c], and rows 0 and 1 are reported as changed.
    // The caller must not pass the last row.
    Object parameterEntry = _parameters.remove(row);
    _parameters.add(row + 1, parameterEntry);
    fireTableRowsUpdated(row, row + 1);
  }
}
