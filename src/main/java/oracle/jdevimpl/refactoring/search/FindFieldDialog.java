/*
 * Find-usages dialog for a Java field, with no extra what-to-search options, so only the where
 * panel, the scope row and the new-tab checkbox appear. The field must be stored before init runs,
 * because getTitle reads it.
 */
package oracle.jdevimpl.refactoring.search;

import java.text.MessageFormat;

import javax.swing.JComponent;
import javax.swing.JPanel;

import oracle.ide.Context;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaField;
import oracle.jdeveloper.refactoring.dialogs.CopyableInteger;
import oracle.jdeveloper.resource.RefactoringArb;

public class FindFieldDialog extends FindDialog {
    public static final String PREFERENCE_KEY = "FIND_FIELD_DLG_DEFAULTS";

    private JavaField _javaField;

    public FindFieldDialog(Context context, JavaField javaField) {
        super(PREFERENCE_KEY, context);
        _javaField = javaField;
        init();
    }

    /**
     * Qualifies the field name with its owning class when that name is non-empty; for example,
     * class Foo and field x give Foo.x, and an empty class name gives just x.
     */
    @Override
    protected String getTitle() {
        JavaClass javaClass = _javaField.getOwningClass();
        String className = javaClass.getName();
        String fieldName = _javaField.getName();

        String fieldLong = ((className.length() > 0) ? (className + ".") : "") + fieldName;
        return MessageFormat.format(RefactoringArb.getString(50), fieldLong);
    }

    /**
     * No bit is set, so every option in the shared settings word starts off.
     */
    @Override
    protected int getDefaultPreferences() {
        return 0;
    }

    @Override
    protected void updateSettings(CopyableInteger settings) {
        super.updateSettings(settings);
    }

    /**
     * Returning null makes FindDialog put the where panel in the first column.
     */
    @Override
    protected JPanel createWhatPanel() {
        return null;
    }

    @Override
    protected void updateOKButton() {
    }

    @Override
    protected JComponent getDefaultFocusedComponent() {
        return _searchComments;
    }

    @Override
    protected String getHelpTopicID() {
        return "f1_jed_usages_of_field_dlg_html";
    }
}
