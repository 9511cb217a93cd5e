package oracle.jdevimpl.refactoring.oprs.metsig;

import java.util.Iterator;
import java.util.List;

import javax.swing.table.DefaultTableModel;

import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.javatools.parser.java.v2.model.SourceVariable;
import oracle.javatools.util.Pair;
import oracle.jdeveloper.resource.RefactoringArb;

/**
 * Table model for Change Method Signature dialog. The type column holds a
 * pair of the parameter type name and the SourceVariable parameter, if any,
 * so that existing parameters can be tracked.
 */
public class MetSigTableModel extends DefaultTableModel {
    /**
     * These indices must match the order of the addColumn calls in the constructor.
     */
    public static final int COL_TYPE = 0;
    public static final int COL_NAME = 1;
    public static final int COL_DEFAULT = 2;

    /**
     * The type column holds a Pair of the display name (first) and the SourceVariable (second). A
     * null second marks a parameter added in the dialog.
     */
    private static final int PAIR_COLUMN = COL_TYPE;

    public MetSigTableModel() {
        addColumn(RefactoringArb.getString(259));
        addColumn(RefactoringArb.getString(260));
        addColumn(RefactoringArb.getString(261));
    }

    public void setMethod(SourceMethod sourceMethod) {
        List sourceParameters = sourceMethod.getSourceParameters();

        for (Iterator iterator = sourceParameters.iterator();
             iterator.hasNext();) {
            SourceVariable sourceVariable = (SourceVariable)iterator.next();
            SourceTypeReference sourceType =
                sourceVariable.getSourceType();
            JavaType resolvedType = sourceType.getResolvedType();
            String   typeName;

            // Falls back to the type name as written when it cannot be resolved, and otherwise
            // uses the qualified name.
            if (resolvedType == null)
                typeName = sourceType.getName();
            else
                typeName = resolvedType.getQualifiedName();

            String parameterName = sourceVariable.getName();
            // Existing parameters carry their SourceVariable and have no default value.
            Object[] rowData = {new Pair(typeName, sourceVariable),
                                parameterName, null};

            addRow(rowData);
        }
    }

    /**
     * Insert an empty row at the given index.
     */
    public void addRow(int row) {
        // A null variable makes this row count as added, so its default cell is editable.
        Object[] rowData = {new Pair("", null), "", null};

        insertRow(row, rowData);
    }

    /**
     * Set the value at a pair element within the pair entry.
     */
    public void setValueAt(Object  aValue,
                           int     row,
                           int     column) {
        // Only the name is replaced in place. Going through super would swap out the Pair and lose
        // the link to the existing parameter.
        if (column == PAIR_COLUMN) {
            Pair<Object, Object> pair = (Pair)getValueAt(row, PAIR_COLUMN);

            pair.first = aValue;
        } else
            super.setValueAt(aValue, row, column);
    }

    public SourceVariable getVariableAt(int row) {
        Pair pair = (Pair)getValueAt(row, PAIR_COLUMN);

        return (SourceVariable)pair.second;
    }

    public String getStringAt(int row, int column) {
        Object value = getValueAt(row, column);
        String ret;

        // Values in the pair column are cast to String, so only strings may be written there.
        if (column == PAIR_COLUMN) {
            Pair pair = (Pair)value;

            ret = (String)pair.first;
        } else
            ret = (String)value;

        return ret;
    }

    /**
     * Allow cell editing for all columns except the default value of an
     * existing parameter. The default value only exists for parameters that
     * are added.
     */
    public boolean isCellEditable(int row, int column) {
        if (column == COL_DEFAULT) { // No default value for existing param
            SourceVariable sourceVariable = getVariableAt(row);

            if (sourceVariable == null) // Added parameter
                return true;

            return false;
        }

        return true;
    }
}
