/*
 * Builds the shared body of a find-usages dialog: an optional options panel supplied by the
 * subclass, a panel of where-to-search checkboxes, a scope combo box and a new-tab checkbox, all
 * laid out in a grid. Checkbox states are read from and written back to the dialog's
 * CopyableInteger settings as bit flags. The chosen scope's display name is stored separately in
 * the IDE's DTCache so a later dialog can preselect it. Subclasses must set up whatever
 * createWhatPanel and the can-search hooks read before calling init, because init calls them.
 * Callers read the choices through the has... accessors and getScope.
 */
package oracle.jdevimpl.refactoring.search;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.config.DTCache;
import oracle.ide.model.Project;
import oracle.ide.model.WorkingSet;
import oracle.ide.model.WorkingSets;
import oracle.ide.model.Workspace;
import oracle.ide.util.ResourceUtils;
import oracle.javatools.icons.OracleIcons;
import oracle.jdeveloper.refactoring.dialogs.BaseDialog;
import oracle.jdeveloper.refactoring.dialogs.CopyableInteger;
import oracle.jdeveloper.resource.RefactoringArb;

/**
 * Base "Find" dialog.<br>
 * This dialog has scope selection.
 *
 * @see FindMethodDialog
 * @see FindFieldDialog
 */
public abstract class FindDialog extends BaseDialog {
    /**
     * High-order bits of the shared settings word. FindMethodDialog uses the low bits 1, 2 and 4
     * in the same word, so the two sets of flags do not overlap.
     */
    private static final int PREF_COMMENTS = 0x80000000;
    private static final int PREF_NONJAVA = 0x40000000;
    private static final int PREF_LIBRARIES = 0x20000000;
    private static final int PREF_NEW_TAB = 0x10000000;

    /**
     * Created only when the matching can-search hook allows it, so this field and the next may
     * stay null. Every reader checks for null first.
     */
    protected JCheckBox _searchComments;
    protected JCheckBox _searchNonJavaFiles;
    protected JCheckBox _searchLibraries;
    protected JCheckBox _useNewTab;
    /**
     * Each item is an Object[] of {display name, icon, scope object}. The renderer, getScope and
     * the default-scope lookup all depend on that layout.
     */
    private JComboBox _comboBox;

    /**
     * DTCache key holding the display name of the last scope that was chosen, not the scope object
     * itself.
     */
    private static final String DEFAULT_SCOPE_KEY = "SEARCH_DEFAULT_SCOPE";

    public FindDialog(String key, Context context) {
        super(key, context);
    }

    /**
     * Builds the where-to-search panel, seeding each checkbox from its bit in the stored settings.
     * Comments and non-Java files are optional rows 0 and 1, and libraries is always row 2. That
     * libraries row has vertical weight 1.0, so it takes the spare height and the rows above stay
     * pinned to the top.
     */
    protected JPanel createWherePanel() {
        CopyableInteger settings = getSettings();
        Insets insets = new Insets(2, 2, 2, 2);

        if (canSearchComments()) {
            _searchComments = new JCheckBox();
            _searchComments.setSelected(settings.isBitSet(PREF_COMMENTS));
            ResourceUtils.resButton(_searchComments,
                                    RefactoringArb.getString(51));
        }
        if (canSearchNonJavaFiles()) {
            _searchNonJavaFiles = new JCheckBox();
            _searchNonJavaFiles.setSelected(settings.isBitSet(PREF_NONJAVA));
            ResourceUtils.resButton(_searchNonJavaFiles,
                                    RefactoringArb.getString(52));
        }
        _searchLibraries = new JCheckBox();
        _searchLibraries.setSelected(settings.isBitSet(PREF_LIBRARIES));
        ResourceUtils.resButton(_searchLibraries,
                                RefactoringArb.getString(62));

        JPanel where = new JPanel(new GridBagLayout());
        where.setBorder(BorderFactory.createTitledBorder(RefactoringArb.getString(194)));

        if (_searchComments != null) {
            where.add(_searchComments,
                      new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                             GridBagConstraints.NONE, insets, 2, 0));
        }
        if (_searchNonJavaFiles != null) {
            where.add(_searchNonJavaFiles,
                      new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                             GridBagConstraints.NONE, insets, 2, 0));
        }
        where.add(_searchLibraries,
                  new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                         insets, 2, 0));

        return where;
    }

    /**
     * Hook for subclasses that can hide the non-Java-files option; FindMethodDialog returns false
     * for constructors.
     */
    protected boolean canSearchNonJavaFiles() {
        return true;
    }

    protected boolean canSearchComments() {
        return true;
    }

    /**
     * Writes only the bits whose checkboxes exist, so a hidden option keeps whatever value it last
     * had in the stored settings. The scope is saved by display name in DTCache instead of in the
     * bit word.
     */
    @Override
    protected void updateSettings(CopyableInteger settings) {
        if (_searchComments != null) {
            settings.setBit(PREF_COMMENTS, hasSearchComments());
        }
        if (_searchNonJavaFiles != null) {
            settings.setBit(PREF_NONJAVA, hasSearchNonJavaFiles());
        }
        settings.setBit(PREF_LIBRARIES, hasSearchLibraries());
        settings.setBit(PREF_NEW_TAB, hasUseNewTab());
        if (_comboBox != null) {
            Object selectedItem = _comboBox.getSelectedItem();
            if (selectedItem != null) {
                // Element 0 of a combo item is always the String display name that
                // createScopeModel put there.
                Object[] comboItem = (Object[]) selectedItem;
                String scopeName = (String) comboItem[0];

                DTCache dtc = Ide.getDTCache();
                dtc.putString(DEFAULT_SCOPE_KEY, scopeName);
            }
        }
    }

    /**
     * Returns false when the checkbox was never created, so a hidden option reads as unselected.
     */
    public boolean hasSearchComments() {
        return _searchComments != null && _searchComments.isSelected();
    }

    public boolean hasSearchNonJavaFiles() {
        return _searchNonJavaFiles != null && _searchNonJavaFiles.isSelected();
    }

    public boolean hasSearchLibraries() {
        return _searchLibraries.isSelected();
    }

    public boolean hasUseNewTab() {
        return _useNewTab.isSelected();
    }

    /**
     * Picks the scope kind from the type of element 2 of the selected item. A null workspace or
     * project coming from the context fails every instanceof test and falls through to the dummy
     * scope.
     */
    public Scope getScope() {
        Object selectedItems[] = (Object[]) _comboBox.getSelectedItem();
        Object selectedObject = selectedItems[2];

        Scope ret = null;
        if (selectedObject instanceof Workspace) {
            Workspace ws = (Workspace) selectedObject;
            ret = Scope.createApplicationScope(ws);
        } else if (selectedObject instanceof Project) {
            Project p = (Project) selectedObject;
            ret = Scope.createProjectScope(p);
        } else if (selectedObject instanceof WorkingSet) {
            WorkingSet ws = (WorkingSet) selectedObject;
            ret = Scope.createWorkingSetScope(ws);
        } else {
            ret = Scope.createDummyScope();
        }
        return ret;
    }

    protected abstract JPanel createWhatPanel();

    /**
     * Must run after the subclass has set up its own fields: createWhatPanel and createWherePanel
     * are called here, before the new-tab checkbox and combo box exist. The final grid places the
     * what panel, if any, in column 0 and the where panel beside it on row 0. The scope row spans
     * two columns on row 1, and the new-tab checkbox does the same on row 2.
     */
    protected final void init() {
        CopyableInteger settings = getSettings();

        // Seeds the base dialog's preferred-new-tab state from the stored bit; the checkbox below
        // then reads that state back.
        setPreferNewTabChecked((settings.isBitSet(PREF_NEW_TAB)));
        setLayout(new GridBagLayout());

        Insets insets = new Insets(2, 2, 2, 2);

        JPanel what = createWhatPanel();
        JPanel where = createWherePanel();

        {
            _useNewTab = new JCheckBox();
            _useNewTab.setSelected(isPreferNewTabChecked());
            ResourceUtils.resButton(_useNewTab,
                                    RefactoringArb.getString(63));
        }

        {
            JLabel scopeLabel = new JLabel();
            DefaultComboBoxModel model = createScopeModel();
            _comboBox = new JComboBox(model);
            // Combo items are arrays, so the renderer passes only the name to the default renderer
            // for the text and then sets the icon from element 1.
            _comboBox.setRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                              boolean cellHasFocus) {

                    Object objs[] = (Object[]) value;
                    Object scopeName = objs[0];
                    Icon icon = ((Icon) objs[1]);

                    Component ret =
                        super.getListCellRendererComponent(list, scopeName, index, isSelected, cellHasFocus);
                    setIcon(icon);
                    return ret;
                }
            });

            ResourceUtils.resLabel(scopeLabel, _comboBox, RefactoringArb.getString(195));

            JPanel scope = new JPanel(new GridBagLayout());
            scope.add(scopeLabel,
                      new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                             insets, 0, 0));
            scope.add(_comboBox,
                      new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                             GridBagConstraints.HORIZONTAL, insets, 0, 0));

            // When the subclass returns no what panel, the where panel moves into column 0 instead
            // of leaving an empty cell.
            int xpos = 0;
            if (what != null) {
                add(what,
                    new GridBagConstraints(xpos++, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                                           GridBagConstraints.BOTH, insets, 2, 0));
            }
            add(where,
                new GridBagConstraints(xpos++, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                                       insets, 2, 0));
            add(scope,
                new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                       insets, 2, 0));
            add(_useNewTab,
                new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.VERTICAL,
                                       insets, 2, 0));

            // Restores the last saved scope by matching display names. With nothing saved it falls
            // back to string 197, the label createScopeModel gives the project entry, so the
            // project scope is chosen by default. If no item matches, for example a working set
            // that has been renamed, the model keeps its own selection, which DefaultComboBoxModel
            // sets to the first element added (the application entry).
            DTCache dtc = Ide.getDTCache();

            String defaultScope = dtc.getString(DEFAULT_SCOPE_KEY);
            if (defaultScope == null) {
                defaultScope = RefactoringArb.getString(197);
            }

            if (defaultScope != null) {
                int items = model.getSize();
                for (int i = 0; i < items; i++) {
                    Object[] comboItem = (Object[]) model.getElementAt(i);

                    Object scopeName = comboItem[0];
                    if (defaultScope.equals(scopeName)) {
                        model.setSelectedItem(comboItem);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Lists the scopes in a fixed order: the application, then the project, then the current
     * working set, then every other working set. The working set that WorkingSets labels as all
     * files is left out. The current one is skipped in the loop so that it does not appear twice.
     */
    private DefaultComboBoxModel createScopeModel() {
        DefaultComboBoxModel ret = new DefaultComboBoxModel();
        Context context = getContext();

        Workspace ws = context.getWorkspace();
        ret.addElement(new Object[] { RefactoringArb.getString(196), OracleIcons.getIcon("application.png"),
            ws });
        Project proj = context.getProject();
        ret.addElement(new Object[] { RefactoringArb.getString(197),
            OracleIcons.getIcon("project.png"), proj });

        WorkingSets ws_sets = WorkingSets.getInstance(ws);
        WorkingSet currentWorkingSet = ws_sets.getCurrentWorkingSet();
        String currentWSName = currentWorkingSet.getName();
        if (isAcceptableWorkingset(currentWSName)) {
            ret.addElement(new Object[] { currentWSName, OracleIcons.getIcon("filter.png"), currentWorkingSet });
        }

        List names = ws_sets.getWorkingSetNames();
        for (int i = 0; i < names.size(); i++) {
            String wsName = (String) names.get(i);
            WorkingSet workingSet = ws_sets.getWorkingSet(wsName);
            if (isAcceptableWorkingset(wsName)) {
                // Compares by name, so a working set sharing the current one's name is also
                // skipped.
                if (!currentWSName.equals(wsName)) {
                    Object objs[] = new Object[] { workingSet.getName(), OracleIcons.getIcon("filter.png"),
                        workingSet };
                    ret.addElement(objs);
                }
            }
        }

        return ret;
    }

    /**
     * Filters out only the working set whose name equals WorkingSets.ALL_FILES_WORKING_SET_LABEL.
     */
    private static final boolean isAcceptableWorkingset(String wsName) {
        return !WorkingSets.ALL_FILES_WORKING_SET_LABEL.equals(wsName);
    }
}
