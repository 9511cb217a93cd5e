/*
 * Find-usages dialog for a Java method or constructor, adding a what-to-search panel whose
 * checkboxes depend on the method itself. Overload search appears only when same-named methods
 * with other signatures, or other constructors, exist. Call and override options are shown only
 * for non-constructors, and overrides only for non-final, non-static methods. Their states share
 * the settings word with FindDialog's flags in the low bits, and updateOKButton keeps OK disabled
 * while a method has neither calls nor overrides chosen.
 */
package oracle.jdevimpl.refactoring.search;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import oracle.ide.Context;
import oracle.ide.util.ResourceUtils;
import oracle.javatools.parser.java.v2.common.CommonUtilities;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.jdeveloper.refactoring.dialogs.CopyableInteger;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;

public class FindMethodDialog extends FindDialog {
    public static final String PREFERENCE_KEY = "FIND_METHOD_DLG_DEFAULTS";

    /**
     * Low bits 1, 2 and 4; FindDialog's own flags use the top four bits of the same word.
     */
    private static final int PREF_OVERLOADED = 1;
    private static final int PREF_METHOD_CALLS = 1 << 1;
    private static final int PREF_METHOD_DECLS = 1 << 2;

    private JavaMethod _javaMethod;
    private JCheckBox _overloaded;
    private JCheckBox _searchMethodCalls;
    private JCheckBox _searchMethodOverrides;

    /**
     * The method is stored before init because createWhatPanel, the can-search hooks and getTitle
     * all read it during init.
     */
    public FindMethodDialog(Context context, JavaMethod javaMethod) {
        super(PREFERENCE_KEY, context);
        _javaMethod = javaMethod;
        init();
    }

    /**
     * Returns null only for a constructor whose class has a single declared constructor; any
     * non-constructor always gets the panel. The overload label text differs for constructors and
     * ordinary methods.
     */
    @Override
    protected JPanel createWhatPanel() {
        JPanel ret = null;

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder(RefactoringArb.getString(158)));

        CopyableInteger settings = getSettings();

        Insets insets = new Insets(2, 2, 2, 2);
        if (hasOverloadedMethods()) {
            _overloaded = new JCheckBox();
            _overloaded.setSelected(settings.isBitSet(PREF_OVERLOADED));
            String overloaderTitle;
            if (_javaMethod.isConstructor()) {
                overloaderTitle = RefactoringArb.getString(160);
            } else {
                overloaderTitle = RefactoringArb.getString(161);
            }
            ResourceUtils.resButton(_overloaded, overloaderTitle);
            panel.add(_overloaded,
                      new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                             insets, 2, 0));

            ret = panel;
        }
        if (!_javaMethod.isConstructor()) {
            String labelText = RefactoringArb.getString(191);
            _searchMethodCalls = new JCheckBox();
            ResourceUtils.resButton(_searchMethodCalls, labelText);
            _searchMethodCalls.setSelected(settings.isBitSet(PREF_METHOD_CALLS));
            // Registered with updateOnChanges like the overrides checkbox below, since these two
            // boxes decide whether OK is enabled.
            updateOnChanges(_searchMethodCalls);
            panel.add(_searchMethodCalls,
                      new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                             insets, 2, 0));
            if (!_javaMethod.isFinal() && !_javaMethod.isStatic()) {
                labelText = RefactoringArb.getString(193);
                _searchMethodOverrides = new JCheckBox();
                ResourceUtils.resButton(_searchMethodOverrides, labelText);
                _searchMethodOverrides.setSelected(settings.isBitSet(PREF_METHOD_DECLS));
                panel.add(_searchMethodOverrides,
                          new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                                 GridBagConstraints.NONE, insets, 2, 0));
                updateOnChanges(_searchMethodOverrides);
            }

            ret = panel;
        }
        // Row 99 sits below every real row, and its vertical weight of 1.0 absorbs the spare
        // height.
        if (ret != null) {
            // Add an empty panel at the bottom to be sure the components on the top
            // will be aligned correctly if there's not an empty space.
            ret.add(new JPanel(), new GridBagConstraints(0, 99, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                                                         GridBagConstraints.NONE, insets, 0, 0));
        }

        return ret;
    }

    @Override
    protected String getTitle() {
        String methodCompleteName = Util.getFullMethodName(_javaMethod, true, false, false);
        return MessageFormat.format(RefactoringArb.getString(50),
                                    methodCompleteName);
    }

    /**
     * All three method bits on: 1 | 2 | 4 gives 7.
     */
    @Override
    protected int getDefaultPreferences() {
        return PREF_OVERLOADED | PREF_METHOD_CALLS | PREF_METHOD_DECLS;
    }

    /**
     * The base class saves the where flags and scope, then the method bits are written only for
     * checkboxes that exist.
     */
    @Override
    protected void updateSettings(CopyableInteger settings) {
        super.updateSettings(settings);
        if (_overloaded != null) {
            settings.setBit(PREF_OVERLOADED, hasSearchOverloaded());
        }
        if (_searchMethodCalls != null) {
            settings.setBit(PREF_METHOD_CALLS, _searchMethodCalls.isSelected());
        }
        if (_searchMethodOverrides != null) {
            settings.setBit(PREF_METHOD_DECLS, _searchMethodOverrides.isSelected());
        }
    }

    /**
     * Acts only once isInitialized reports true. A constructor can always be searched; a method
     * needs calls or overrides selected, and an absent checkbox counts as unselected.
     */
    @Override
    protected void updateOKButton() {
        if (isInitialized()) {
            boolean hasSomethingToSearch;
            if (!_javaMethod.isConstructor()) {
                hasSomethingToSearch = hasSearchMethodCalls() || hasSearchMethodOverrides();
            } else {
                hasSomethingToSearch = true;
            }
            setOKButtonEnabled(hasSomethingToSearch);
        }
    }

    /**
     * For a method, counts other same-named methods in the owning class whose parameters do not
     * match this one's. For example, with foo(int) searched and foo(String) present the count is
     * 1, giving true. For a constructor, it needs more than one declared constructor.
     */
    protected boolean hasOverloadedMethods() {
        boolean canOverload;
        if (!_javaMethod.isConstructor()) {
            String methodName = _javaMethod.getName();
            JavaClass javaClass = _javaMethod.getOwningClass();

            int overloadCount = 0;
            Iterator it = javaClass.getMethods(methodName).iterator();
            while (it.hasNext()) {
                JavaMethod otherJavaMethod = (JavaMethod) it.next();
                if (!_javaMethod.equals(otherJavaMethod)) {
                    if (!CommonUtilities.matchMethod(otherJavaMethod, _javaMethod.getParameterTypes())) {
                        overloadCount++;
                    }
                }
            }

            canOverload = overloadCount > 0;
        } else {
            JavaClass javaClass = _javaMethod.getOwningClass();
            Collection declaredConstructors = javaClass.getDeclaredConstructors();
            canOverload = declaredConstructors.size() > 1;
        }
        return canOverload;
    }

    @Override
    protected JComponent getDefaultFocusedComponent() {
        return _overloaded;
    }

    @Override
    protected String getHelpTopicID() {
        return "f1_jed_usages_of_method_dlg_html";
    }

    @Override
    protected boolean canSearchComments() {
        return !_javaMethod.isConstructor();
    }

    @Override
    protected boolean canSearchNonJavaFiles() {
        return !_javaMethod.isConstructor();
    }

    public JavaMethod getSearchedMethod() {
        return _javaMethod;
    }

    /**
     * Also requires the checkbox to be enabled, so a disabled but checked box does not count; the
     * next two accessors follow the same rule.
     */
    public boolean hasSearchOverloaded() {
        return _overloaded != null && _overloaded.isSelected() && _overloaded.isEnabled();
    }

    public boolean hasSearchMethodCalls() {
        return _searchMethodCalls != null && _searchMethodCalls.isSelected() && _searchMethodCalls.isEnabled();
    }

    public boolean hasSearchMethodOverrides() {
        return _searchMethodOverrides != null && _searchMethodOverrides.isSelected() &&
            _searchMethodOverrides.isEnabled();
    }
}
