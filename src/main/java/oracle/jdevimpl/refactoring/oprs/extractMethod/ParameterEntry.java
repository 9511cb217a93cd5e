/*
 * One row of the extract-method parameters table: the underlying parameter object, the name shown
 * and edited for it, and whether it is included. Reads and writes are dispatched by the
 * ParametersModel column constants. Unknown columns read as null and ignore writes.
 */
package oracle.jdevimpl.refactoring.oprs.extractMethod;

public class ParameterEntry {
    /**
     * Every parameter starts included.
     */
    boolean _included = true;
    Object _param;
    String _name;

    public ParameterEntry(Object param, String parameterName) {
        this._param = param;

        // This is the default value for the name of the parameter
        // display/edited in the table. It can be changed later.
        this._name = parameterName;
    }

    public Object getValueAt(int columnIndex) {
        switch (columnIndex) {
        case ParametersModel.COL_NAME:
            return this._name;

        case ParametersModel.COL_INCLUDED:
            return this._included;
        }

        return null;
    }

    public void setValueAt(int columnIndex, Object value) {
        switch (columnIndex) {
        case ParametersModel.COL_NAME:
            this._name = (String)value;
            break;

        case ParametersModel.COL_INCLUDED:
            // The cast and unboxing expect a non-null Boolean, which is the class getColumnClass
            // reports for this column.
            this._included = (Boolean)value;
            break;
        }
    }

    public static Class getColumnClass(int columnIndex) {
        switch (columnIndex) {
        case ParametersModel.COL_NAME:
            return String.class;

        case ParametersModel.COL_INCLUDED:
            return Boolean.class;

        default:
            return null;
        }
    }

    public boolean isIncluded() {
        return this._included;
    }

    public Object getParam() {
        return this._param;
    }

    public String getName() {
        return this._name;
    }
}
