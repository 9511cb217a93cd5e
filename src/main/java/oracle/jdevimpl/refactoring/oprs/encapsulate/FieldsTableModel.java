/*
 * Table model that shows the dialog's EncapsulatedField array as rows, with include, field name,
 * getter and setter columns. It reads the array from the dialog on every call instead of keeping a
 * copy, so the rows follow whatever getFields returns. Editing a getter or setter name also marks
 * the field as included. Setter cells of final fields show empty and cannot be edited.
 */
package oracle.jdevimpl.refactoring.oprs.encapsulate;

import javax.swing.table.AbstractTableModel;

import oracle.javatools.parser.java.v2.model.SourceFieldVariable;
import oracle.jdeveloper.resource.RefactoringArb;

class FieldsTableModel extends AbstractTableModel {
    public static final int COL_INCLUDE = 0;
    public static final int COL_FIELD = 1;
    public static final int COL_GETTER = 2;
    public static final int COL_SETTER = 3;
    private EncapsulateFieldDialog _encapsulateFieldDialog;

    public FieldsTableModel(EncapsulateFieldDialog encapsulateFieldDialog) {
        this._encapsulateFieldDialog = encapsulateFieldDialog;
    }

    public int getRowCount() {
        return this._encapsulateFieldDialog.getFields().length;
    }

    public int getColumnCount() {
        return 4;
    }

    public String getColumnName(int column) {
        switch (column) {
        case COL_INCLUDE:
            return " ";
        case COL_FIELD:
            return RefactoringArb.getString(336);
        case COL_GETTER:
            return RefactoringArb.getString(337);
        case COL_SETTER:
            return RefactoringArb.getString(338);
        }
        return null;
    }

    public Object getValueAt(int row, int column) {
        EncapsulatedField field = this._encapsulateFieldDialog.getFields()[row];

        switch (column) {
        case COL_INCLUDE:
            return field.isIncluded();
        case COL_FIELD:
            return field.getSourceFieldVariable().getName();
        case COL_GETTER:
            return field.getNewGetterName();
        case COL_SETTER:
            SourceFieldVariable sourceFieldVariable = field.getSourceFieldVariable();
            // A final field cannot take a setter, so its cell shows an empty string instead of a
            // default name.
            if (sourceFieldVariable.isFinal()) {
                return "";
            }
            return field.getNewSetterName();
        }

        return null;
    }

    public void setValueAt(Object aValue, int row, int column) {
        EncapsulatedField field = this._encapsulateFieldDialog.getFields()[row];
        switch (column) {
        case COL_INCLUDE:
            // Boolean.TRUE.equals turns null or any non-Boolean value into false instead of
            // throwing.
            field.setIncluded(Boolean.TRUE.equals(aValue));
            fireTableCellUpdated(row, COL_INCLUDE);

            break;

        case COL_GETTER:
            field.setNewGetterName(aValue.toString());
            // Typing a name opts the field in, so the user does not have to tick the include box
            // separately. Only the edited cell is reported as updated.
            field.setIncluded(true);
            fireTableCellUpdated(row, COL_GETTER);

            break;

        case COL_SETTER:
            field.setNewSetterName(aValue.toString());
            field.setIncluded(true);
            fireTableCellUpdated(row, COL_SETTER);

            break;
        }
    }

    /**
     * Apart from the field-name column, the only read-only cells are the setters of final fields,
     * which matches the empty setter cell from getValueAt.
     */
    public boolean isCellEditable(int row, int column) {
        switch (column) {
        case COL_INCLUDE:
            return true;
        case COL_GETTER:
            return true;
        case COL_SETTER:
            EncapsulatedField[] fields = this._encapsulateFieldDialog.getFields();
            EncapsulatedField field = fields[row];
            SourceFieldVariable sourceFieldVariable = field.getSourceFieldVariable();
            return !sourceFieldVariable.isFinal();
        }

        return false;
    }

    public Class getColumnClass(int columnIndex) {
        switch (columnIndex) {
        case COL_INCLUDE:
            // Reporting Boolean makes JTable render and edit the include column as a checkbox.
            return Boolean.class;
        }
        return super.getColumnClass(columnIndex);
    }
}
