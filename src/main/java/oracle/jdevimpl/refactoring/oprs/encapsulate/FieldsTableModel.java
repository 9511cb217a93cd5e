package oracle.jdevimpl.refactoring.oprs.encapsulate;

import javax.swing.table.AbstractTableModel;

import oracle.javatools.parser.java.v2.model.SourceFieldVariable;
import oracle.jdeveloper.resource.RefactoringArb;

/**
 * Rows are read from the dialog's getFields() array on every call, so row indexes follow that
 * array's order. The field-name column is never editable.
 */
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
        case 0:
            return " ";
        case 1:
            return RefactoringArb.getString(336);
        case 2:
            return RefactoringArb.getString(337);
        case 3:
            return RefactoringArb.getString(338);
        }
        return null;
    }

    public Object getValueAt(int row, int column) {
        EncapsulatedField field = this._encapsulateFieldDialog.getFields()[row];

        switch (column) {
        case 0:
            // Boxed to Boolean to match getColumnClass, so the column renders and edits as a
            // checkbox.
            return field.isIncluded();
        case 1:
            return field.getSourceFieldVariable().getName();
        case 2:
            return field.getNewGetterName();
        case 3:
            SourceFieldVariable sourceFieldVariable = field.getSourceFieldVariable();
            // A final field shows a blank setter cell, and isCellEditable blocks editing it.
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
        case 0:
            // Any value other than Boolean.TRUE, null included, clears the flag.
            field.setIncluded(Boolean.TRUE.equals(aValue));
            fireTableCellUpdated(row, 0);

            break;

        case 2:
            // Editing an accessor name also includes the field. A null value would throw here.
            field.setNewGetterName(aValue.toString());
            field.setIncluded(true);
            fireTableCellUpdated(row, 2);

            break;

        case 3:
            field.setNewSetterName(aValue.toString());
            field.setIncluded(true);
            fireTableCellUpdated(row, 3);

            break;
        }
    }

    public boolean isCellEditable(int row, int column) {
        switch (column) {
        case 0:
            return true;
        case 2:
            return true;
        case 3:
            EncapsulatedField[] fields = this._encapsulateFieldDialog.getFields();
            EncapsulatedField field = fields[row];
            SourceFieldVariable sourceFieldVariable = field.getSourceFieldVariable();
            return !sourceFieldVariable.isFinal();
        }

        return false;
    }

    public Class getColumnClass(int columnIndex) {
        switch (columnIndex) {
        case 0:
            return Boolean.class;
        }
        return super.getColumnClass(columnIndex);
    }
}
