/*
 * Base dialog for naming a newly introduced variable. It lays out an optional type chooser, an
 * editable name combo filled with suggestions, a final checkbox, a replace-all checkbox when the
 * expression occurs more than once, and a message line. Every edit of the name text re-runs
 * updateOKButton, which validates the name and enables OK only for a usable identifier.
 * fillSuggestedNames refreshes the suggestions from the subclass's getVariableNames for the
 * selected type without overwriting a name the user typed. The final choice lives in a settings
 * bit read in init and written in updateSettings.
 */
package oracle.jdevimpl.refactoring.oprs.introduce;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.ComboBoxEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import oracle.ide.Context;
import oracle.ide.controls.DefaultListComboBoxModel;
import oracle.ide.util.ResourceUtils;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.jdeveloper.java.util.NamingUtil;
import oracle.jdeveloper.java.util.VariableNaming;
import oracle.jdeveloper.refactoring.dialogs.CopyableInteger;
import oracle.jdeveloper.resource.RefactoringArb;

/**
 * Subclasses supply the title, the preference key and the name suggestions for a given type name.
 */
public abstract class IntroduceVariableDialog extends IntroduceDialog {
    /**
     * Identifies the settings bit for the final checkbox: init reads it to preset the box and
     * updateSettings writes the current state back.
     */
    private final static int PREF_FINAL = 1; // bit
    private JComboBox _nameComponent;
    private JCheckBox _finalCheckbox;
    private DefaultListComboBoxModel _nameModel;
    /**
     * Set true by any change of the name editor text; fillSuggestedNames uses it to decide whether
     * to keep the current name.
     */
    private boolean _userChangedName;
    
    IntroduceVariableDialog(String preferenceKey, Context ctx, SourceExpression selectedExpression,
                            SourceElement[] replacableExpressions) {
        super(preferenceKey, ctx, selectedExpression, replacableExpressions);
    }

    @Override
    protected abstract String getTitle();
    
    protected abstract String getPreferenceKey();

    @Override
    protected final JComponent getDefaultFocusedComponent() {
        return _nameComponent;
    }

    @Override
    protected final void updateOKButton() {
        // Nothing is updated before the base reports itself initialized, or when the name is null.
        if (isInitialized()) {
            String msg = "";
            boolean ok = true;
            String suggestedName = getVariableName();
            // An empty name disables OK with a blank message, and an invalid or clashing name
            // disables OK and shows the error. A name starting with an uppercase letter, such as
            // "Count", keeps OK enabled but shows a warning.
            if (suggestedName != null) {
                if (suggestedName.length() == 0) {
                    ok = false;
                } else {
                    String errorMessage = null;
                    errorMessage = canIntroduceVariable(_sourceElement, suggestedName);
                    if (errorMessage != null) {
                        msg = errorMessage;
                        ok = false;
                    } else if (Character.isUpperCase(suggestedName.charAt(0))) {
                        msg = RefactoringArb.getString(73);
                    }
                }
                setMessage(msg, ok);
                setOKButtonEnabled(ok);
            }
        }
    }
    
    /**
     * Checks run in order and stop at the first failure: identifier syntax, then reserved words
     * (both give the same message), then VariableNaming's check against the source element, whose
     * message names the rejected variable. Returns null when all pass; "2x", for example, fails
     * the first check.
     */
    private static String canIntroduceVariable(SourceElement srcElement, String vname) {
        String message = null;
        if (!NamingUtil.isJavaIdentifier(vname)) {
            message = RefactoringArb.getString(74);
        } else if (NamingUtil.isJavaReservedWord(vname)) {
            message = RefactoringArb.getString(74);
        } else {
            if (!VariableNaming.canIntroduceVariable(srcElement, vname)) {
                message =
                        MessageFormat.format(RefactoringArb.getString(41),
                                             vname);
            }
        }
        return message;
    }

    @Override
    protected final void updateSettings(CopyableInteger settings) {
        settings.setBit(PREF_FINAL, isFinal());
    }

    @Override
    protected final void init() {

        setLayout(new GridBagLayout());

        // name component
        JLabel nameLabel = new JLabel();
        _nameModel = new DefaultListComboBoxModel();
        _nameComponent = new JComboBox(_nameModel);
        _nameComponent.setEditable(true);
        ResourceUtils.resLabel(nameLabel, _nameComponent, RefactoringArb.getString(67));
        ComboBoxEditor editor = _nameComponent.getEditor();
        Component editorComp = editor.getEditorComponent();
        // The listener is attached only when the combo editor is a JTextField; with another editor
        // component, typing neither triggers validation nor marks the name as changed.
        if (editorComp instanceof JTextField) {
            final JTextField nameField = (JTextField) editorComp;
            final Document doc = nameField.getDocument();
            doc.addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    updateOKButton();
                    // Every callback marks the name as changed, so a programmatic text change
                    // counts too; fillSuggestedNames restores the flag after its own editor update
                    // for that reason.
                    _userChangedName = true;
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    updateOKButton();
                    _userChangedName = true;
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    updateOKButton();
                    _userChangedName = true;
                }
            });
        }
        // Type component
        JComboBox typeComponent = createTypeComponent();
        JLabel typeLabel = null;
        // The type row is added only when createTypeComponent returns a combo; a null result
        // leaves row 0 empty.
        if (typeComponent != null) {
            typeLabel = new JLabel();
            ResourceUtils.resLabel(typeLabel, typeComponent, RefactoringArb.getString(66));
        }
        // Final button
        _finalCheckbox = new JCheckBox();
        ResourceUtils.resButton(_finalCheckbox, RefactoringArb.getString(289));
        int occurenceCount = getOccurenceCount();
        // The replace-all checkbox exists only for two or more occurrences, so otherwise
        // _replaceAll stays null and gets no grid row; its label receives the count through
        // MessageFormat.
        if (occurenceCount > 1) {
            _replaceAll = new JCheckBox();
            final String s = RefactoringArb.getString(68);
            final String ts = MessageFormat.format(s, Integer.toString(occurenceCount));
            ResourceUtils.resButton(_replaceAll, ts);
        }
        // Message Label
        JLabel message = new JLabel();
        // Reserve room for error messages at the bottom.
        message.setPreferredSize(_finalCheckbox.getPreferredSize());
        setMessageLabel(message);
        // Set defaults
        CopyableInteger data = getSettings();
        boolean preferFinal = data.isBitSet(PREF_FINAL);
        _finalCheckbox.setSelected(preferFinal);
        // finally, add all components
        Insets insets = new Insets(2, 2, 2, 2);
        if (typeComponent != null) {
            add(typeLabel,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST,
                                       GridBagConstraints.NONE, insets, 0, 0));
            add(typeComponent,
                new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                       GridBagConstraints.HORIZONTAL, insets, 0, 0));
        }
        add(nameLabel,
            new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST,
                                   GridBagConstraints.NONE, insets, 0, 0));
        add(_nameComponent,
            new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                   GridBagConstraints.HORIZONTAL, insets, 0, 0));
        add(_finalCheckbox,
            new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0, GridBagConstraints.SOUTHWEST,
                                   GridBagConstraints.HORIZONTAL, insets, 0, 0));
        if (_replaceAll != null) {
            add(_replaceAll,
                new GridBagConstraints(0, 3, 2, 1, 1.0, 1.0, GridBagConstraints.SOUTHWEST,
                                       GridBagConstraints.HORIZONTAL, insets, 0, 0));
        }
        add(message,
            new GridBagConstraints(0, 4, 2, 1, 1.0, 1.0, GridBagConstraints.SOUTHWEST,
                                   GridBagConstraints.HORIZONTAL, insets, 0, 0));

        // Called last because it uses _nameComponent and _nameModel, which are created above.
        fillSuggestedNames();
    }

    @Override
    protected final void fillSuggestedNames() {

        String typeName = null;
        JavaType fqt = getSelectedJavaType();
        if (fqt != null) {
            JavaType jt = fqt;
            // Array types are named after their element type, so a selected String[] gives the
            // type name String; with no selected type, null is passed to getVariableNames.
            if (jt.isArray()) {
                jt = jt.getComponentType();
            }
            typeName = jt.getRawName();
        }

        List names = getVariableNames(typeName);
        String bestName;
        // The first suggestion becomes the default name; an empty list yields an empty name, which
        // updateOKButton does not accept.
        if (names.isEmpty()) {
            bestName = "";
        } else {
            bestName = names.get(0).toString();
        }

        // Ensure we do not overwrite the users change.
        boolean oldUserChanged = _userChangedName;
        ComboBoxEditor cbe = _nameComponent.getEditor();
        Object oldName = cbe.getItem();
        // Add new naming suggestions to choice list.
        _nameModel.removeAllElements();
        for (int i = 0; i < names.size(); i++) {
            Object name = names.get(i);
            _nameModel.addElement(name);
        }
        // The editor text from before the list was cleared is put back if the user had changed it,
        // otherwise the best suggestion. Changing the editor text fires the document listener,
        // which sets _userChangedName, so the saved flag is restored afterwards.
        Object newName = (oldUserChanged) ? oldName : bestName;
        cbe.setItem(newName);
        _userChangedName = oldUserChanged;
    }

    protected abstract List getVariableNames(String typeName);

    public final String getVariableName() {
        ComboBoxEditor cbe = _nameComponent.getEditor();
        Object item = cbe.getItem();
        // Returns the editor's current item as text, so a typed name counts even when it is not in
        // the suggestion list.
        return item.toString();
    }
    
    public final boolean isFinal() {
        return _finalCheckbox.isSelected();
    }
}
