/*
 * Dialog for choosing which members of a class to push down, built on MoveUpDownDialog, with a
 * member table and a downward dependency calculation. Subclasses are looked up once through
 * Patch.getSubClasses and then cached. When the user closes the dialog, canClose collects subclass
 * members that collide with the chosen ones and asks for confirmation; with no subclasses it shows
 * an error and marks the operation invalid. After the dialog ends, PushDownController reads the
 * subclasses, the list of colliding members and the validity flag.
 */
package oracle.jdevimpl.refactoring.oprs.movemember.pushdown;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.ComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import oracle.bali.ewt.dialog.JEWTDialog;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.IdeMainWindow;
import oracle.ide.dialogs.WizardLauncher;
import oracle.ide.util.MultiMap;
import oracle.ide.util.ResourceUtils;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.jotpatch.Patch;
import oracle.jdevimpl.refactoring.oprs.movemember.MoveUpDownDialog;

public class PushDownDialog extends MoveUpDownDialog {

    public static final String PREFERENCE_KEY = "PUSH_DOWN_PREF_KEY";

    // the qualified sub classes:
    private SourceClass[]  _subClasses;

    /**
     * Starts true and is cleared only in canClose when there are no subclasses; the controller
     * skips the refactoring when it is false.
     */
    private boolean        _validOperation = true;

    // members of the sub classes that collide with the members to push down
    private ArrayList existingSubMembers = new ArrayList();
    
    public PushDownDialog(Context contextAt, SourceClass sourceClass) {
        super(PREFERENCE_KEY, contextAt, sourceClass);
    }

    /**
     * Places the label at grid row 9 and the table at row 10, both spanning two columns; only the
     * table has weights of 1.0, so it takes all extra space. Always returns true.
     */
    public boolean init() {
        setPreferredSize(new Dimension(420, 240));

        _members = createTable();
        JScrollPane scrollPane = new JScrollPane(_members);
        // Gives the viewport the table's background so the empty area below the rows looks the
        // same as the table.
        scrollPane.getViewport().setBackground(_members.getBackground());

        JLabel membersLabel = new JLabel();
        ResourceUtils.resLabel(membersLabel, _members, RefactoringArb.getString(89));

        Insets insets = new Insets(2, 2, 2, 2);

        add(membersLabel,
            new GridBagConstraints(0, 9, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                   GridBagConstraints.NONE, insets, 0, 0));
        add(scrollPane,
            new GridBagConstraints(0, 10, 2, 1, 1.0, 1.0, GridBagConstraints.WEST,
                                   GridBagConstraints.BOTH, insets, 0, 0));
        return true;
    }

    /**
     * Computed on the first call and reused afterwards, so canClose and the controller see the
     * same array.
     */
    public SourceClass[] getSubClasses() {
        if (_subClasses == null) {
            Context context = getContext();
            SourceClass sourceSourceClass = getSourceSourceClass();

            _subClasses = Patch.getSubClasses(context, sourceSourceClass);
        }
        return _subClasses;
    }

    @Override
    protected boolean canClose() {
        boolean canClose = true;

        SourceClass[] subClasses = getSubClasses();
        // With no subclasses, the error is shown and the operation is marked invalid, yet canClose
        // stays true, so the dialog closes and the controller does nothing.
        if (subClasses.length > 0) {
            // Cleared on every close attempt, so pressing OK again after a cancelled confirmation
            // does not add the same entries twice.
            existingSubMembers.clear();
            // collect the members of the sub classes that collide
            for (int i = 0; i < subClasses.length; i++) {
                SourceClass subClass = subClasses[i];
                ArrayList existingMembers_i = getExistingMembers(subClass, true);
                existingSubMembers.addAll(existingMembers_i);
            }
            if (!existingSubMembers.isEmpty()) {
                // there exist members with the same name, let the user confirm the refactoring
                String message = RefactoringArb.getString(218);
                // create the existing members Jlist
                JList list =
                    new JList(existingSubMembers.toArray(new Object[existingSubMembers.size()]));
                JLabel label = new JLabel();
                ResourceUtils.resLabel(label, list, message);
                // create the dialogs content
                JPanel panel = new JPanel(new BorderLayout());
                panel.add(label, BorderLayout.NORTH);
                panel.add(new JScrollPane(list), BorderLayout.CENTER);
                // create a dialog with the content (OK and Cancel buttons)
                IdeMainWindow mainWindow = Ide.getMainWindow();
                JEWTDialog dlg =
                    new JEWTDialog(mainWindow, getTitle(), 3);
                dlg.setOKButtonText(RefactoringArb.getString(370));
                dlg.setContent(panel);
                dlg.setResizable(true);
                // Cancelling the confirmation returns false, which keeps the main dialog open so
                // the selection can be changed.
                if (!WizardLauncher.runDialog(dlg))
                    canClose = false;
            }
        }
        else {
            Util.showRefactoringErrorMessage(getTitle(), RefactoringArb.getString(122));
            setValidOperation(false);
        }
        return canClose;
    }

    @Override
    protected String getDialogTitle() {
        return RefactoringArb.getString(219);
    }

    /**
     * Returns null: no target is chosen in this dialog, because the controller copies the members
     * into every class returned by getSubClasses.
     */
    protected ComboBoxModel getTargetModel() {
        return null;
    }

    public boolean isValidOperation() {
        return _validOperation;
    }

    public void setValidOperation(boolean validOperation) {
        _validOperation = validOperation;
    }

    @Override
    protected String getHelpTopicID() {
        return "f1_jrf_dpushmembersdown_html";
    }

    @Override
    protected MultiMap calculateDependencies(SourceClass sourceClass) {
        return calculateDownDependencies(sourceClass);
    }

    /**
     * Returns the live list that canClose fills, not a copy.
     */
    public ArrayList getExistingSubMembers() {
        return existingSubMembers;
    }
}
