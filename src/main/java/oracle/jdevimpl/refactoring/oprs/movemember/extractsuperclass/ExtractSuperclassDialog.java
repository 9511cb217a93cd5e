/*
 * Builds and validates the extract-superclass dialog on top of MoveUpDownDialog. init creates a
 * package field pre-filled with the source class's package plus a browse button, a class-name
 * field, the member table, the replace-usages and preview checkboxes, and a message label.
 * updateOKButton checks the package and then the class name, shows an error in preference to a
 * warning, and enables OK only when everything is valid and members are selected.
 * calculateDependencies maps each element referenced by a method body or field initializer to the
 * members that use it. After the dialog closes, the controller reads the user's choices through
 * the public getters.
 */
package oracle.jdevimpl.refactoring.oprs.movemember.extractsuperclass;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import oracle.ide.Context;
import oracle.ide.model.Project;
import oracle.ide.util.MultiMap;
import oracle.ide.util.ResourceUtils;
import oracle.javatools.parser.java.v2.JavaProvider;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFieldVariable;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.jdeveloper.controls.classpick.ClassPickerFactory;
import oracle.jdeveloper.dialogs.ClassPackageBrowserV2;
import oracle.jdeveloper.java.util.NamingUtil;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.oprs.movemember.MoveMemberInterfaceEntry;
import oracle.jdevimpl.refactoring.oprs.movemember.MoveUpDownDialog;
import oracle.jdevimpl.refactoring.oprs.rename.RenamePackageDialog;

public class ExtractSuperclassDialog extends MoveUpDownDialog implements ActionListener {

  /**
   * Passed to the base dialog constructor as its preference key.
   */
  public static final String PREFERENCE_KEY = "EXTRACT_SUPER_PREF_KEY"; //$NON-NLS-1$

  private JTextField _pkgName;
  private JTextField _className;
  private JCheckBox _replaceUsages;
  private JCheckBox _preview;
  private JButton _browsePackage;

  public ExtractSuperclassDialog(Context context, SourceClass sourceClass) {
    super(PREFERENCE_KEY, context, sourceClass);
  }

  /**
   * Creates every field that the getters and updateOKButton read, so it must run before them; it
   * always returns true.
   */
  public boolean init() {
    setPreferredSize(new Dimension(420, 240));
    // create new class
    // package name
    JLabel pkg = new JLabel();
    // The package defaults to the source class's own package, so the new class sits beside it
    // unless the user changes it.
    String subPackageName = getSourceSourceClass().getPackageName();
    _pkgName = new JTextField(subPackageName);
    ResourceUtils.resLabel(pkg, _pkgName, RefactoringArb.getString(241));
    updateOnChanges(_pkgName);
    ClassPickerFactory.attach(_pkgName, getContext(), 2);
    //browse button
    _browsePackage = new JButton("..."); //$NON-NLS-1$
    _browsePackage.addActionListener(this);
    // class name
    JLabel className = new JLabel();
    _className = new JTextField();
    ResourceUtils.resLabel(className, _className, RefactoringArb.getString(242));
    updateOnChanges(_className);
    // members
    _members = createTable();
    final JScrollPane scrollPane = new JScrollPane(_members);
    scrollPane.getViewport().setBackground(_members.getBackground());
    JLabel membersLabel = new JLabel();
    ResourceUtils.resLabel(membersLabel, _members, RefactoringArb.getString(89));
    _replaceUsages = new JCheckBox();
    ResourceUtils.resButton(_replaceUsages, RefactoringArb.getString(243));
    _replaceUsages.addActionListener(this);
    _preview = new JCheckBox();
    ResourceUtils.resButton(_preview, RefactoringArb.getString(244));
    // A preview-only class forces preview on and locks it. Otherwise preview starts disabled and
    // is enabled only when replace usages is checked, as handled in actionPerformed.
    if (Util.isPreviewOnly(getSourceSourceClass())) {
      _preview.setSelected(true);
      _preview.setEnabled(false);
    } else {
      _preview.setEnabled(false);
    }
    _replaceUsages.setSelected(false);
    JLabel message = new JLabel();
    // Gives the message label the package field's preferred size, so its row does not depend on
    // the message text.
    message.setPreferredSize(_pkgName.getPreferredSize());
    setMessageLabel(message);

    // layout
    final Insets insets = new Insets(2, 2, 2, 2);
    // Rows 0 and 1 hold label, field and browse button across three columns. The member table is
    // the only component with vertical weight, so it takes any extra height.
    add(pkg, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
    add(_pkgName, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
    add(_browsePackage, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
    add(className, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
    add(_className, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));

    add(membersLabel, new GridBagConstraints(0, 9, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
    add(scrollPane, new GridBagConstraints(0, 10, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, insets, 0, 0));
    add(_replaceUsages, new GridBagConstraints(0, 11, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
    add(_preview, new GridBagConstraints(0, 12, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
    add(message, new GridBagConstraints(0, 13, 2, 1, 1.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
    return true;
  }


  /**
   * Does nothing before initialization. A trailing dot, such as "com.acme.", disables OK with no
   * message, since the user is still typing the next identifier.
   */
  protected void updateOKButton() {
    if (isInitialized()) {
      String warningMessage = null;
      String errorMessage = null;

      boolean isValid = true;

      // test package name
      final String packageName = getPackage();
      final String superClassName = getSuperClassName();
      if (packageName.endsWith(".")) { // user has to enter the identifier
        isValid = false;
      } else if (!NamingUtil.isPackageIdentifier(packageName)) {
        errorMessage = RefactoringArb.getString(80);
        isValid = false;
      } else if (NamingUtil.isJavaReservedWord(packageName)) {
        errorMessage = RefactoringArb.getString(80);
        isValid = false;
      } else if (RenamePackageDialog.hasUpperCase(packageName)) {
        // verify uppercase -> warning
        warningMessage = RefactoringArb.getString(82);
      }

      // test class name
      if (errorMessage == null) {
        // An empty name disables OK silently. "Base$Impl" is an error because any '$' is rejected.
        // "base" passes with only the lowercase warning.
        if (superClassName.length() == 0) {
          isValid = false;
        } else if (!NamingUtil.isJavaIdentifier(superClassName)) {
          errorMessage = RefactoringArb.getString(109);
          isValid = false;
        } else if (superClassName.lastIndexOf('$') >= 0) {
          errorMessage = RefactoringArb.getString(109);
          isValid = false;
        } else if (NamingUtil.isJavaReservedWord(superClassName)) {
          errorMessage = RefactoringArb.getString(109);
          isValid = false;
        } else if (isClassAlreadyPresent(superClassName)) {
          errorMessage = MessageFormat.format(RefactoringArb.getString(41), superClassName);
          isValid = false;
        } else if (!Character.isUpperCase(superClassName.charAt(0))) {
          warningMessage = RefactoringArb.getString(110);
        }
      }
      // With no members selected, OK is disabled but the message is left as computed above.
      if (!hasSelection()) {
        isValid = false;
      }
      // An error is shown with the flag false and a warning with true. The warning may be null
      // when nothing is wrong.
      if (errorMessage != null) {
        setMessage(errorMessage, false);
      } else {
        setMessage(warningMessage, true);
      }
      setOKButtonEnabled(isValid);
    }
  }


  /**
   * Resolves the name through the source file's provider, using the same package rule as the
   * controller: package "" with "Base" looks up "Base".
   */
  private boolean isClassAlreadyPresent(final String text) {
    final SourceClass sourceSourceClass = getSourceSourceClass();
    final JavaProvider javaProvider = sourceSourceClass.getOwningSourceFile().getProvider();
    final String pkg = getPackage();
    final String fqName = pkg.length() == 0 ? text : pkg + "." + text;
    final SourceClass newClass = javaProvider.getSourceClass(fqName);
    return newClass != null;
  }


  /**
   * Always allows closing; invalid input is blocked only by keeping OK disabled.
   */
  protected boolean canClose() {
    return true;
  }

  protected String getDialogTitle() {
    return RefactoringArb.getString(245);
  }

  protected JComponent getDefaultFocusedComponent() {
    return _className;
  }

  protected String getHelpTopicID() {
    return "f1_jrf_dextractsuperclass_html"; //$NON-NLS-1$
  }

  /**
   * The result is keyed by the referenced element, with each member that references it as a value.
   * Methods use their enclosing class and body block, while fields use this class and their
   * initializer only.
   */
  protected MultiMap calculateDependencies(SourceClass sourceClass) {
    final List sourceMethods = sourceClass.getSourceMethods();
    MultiMap memberDependencies = new MultiMap();
    // calculate method dependencies
    for (int i = 0; i<sourceMethods.size(); i++) {
      final SourceMethod sourceMethod = (SourceMethod)sourceMethods.get(i);
      final HashSet methodDependencies = calculateDependencies(sourceMethod.getEnclosingClass(), sourceMethod.getBlock());
      for (Iterator iterator = methodDependencies.iterator(); iterator.hasNext(); ) {
        final SourceElement sourceElement = (SourceElement)iterator.next();
        memberDependencies.add(sourceElement, sourceMethod);
      }
    }
    // calculate variable dependencies
    final Collection sourceFieldVariables = sourceClass.getSourceFieldVariables();
    for (Iterator itVariables = sourceFieldVariables.iterator(); itVariables.hasNext(); ) {
      final SourceFieldVariable sourceFieldVariable = (SourceFieldVariable)itVariables.next();
      final SourceExpression initializer = sourceFieldVariable.getInitializer();
      final HashSet initializerDependencies = calculateDependencies(sourceClass, initializer);
      for (Iterator iterator = initializerDependencies.iterator(); iterator.hasNext(); ) {
        final SourceElement sourceElement = (SourceElement)iterator.next();
        memberDependencies.add(sourceElement, sourceFieldVariable);
      }
    }
    return memberDependencies;
  }

  public String getSuperClassName() {
    return _className.getText();
  }

  public String getPackage() {
    return _pkgName.getText();
  }


  /**
   * Keeps the order of the pulled interface entries, one type per entry.
   */
  public JavaType[] getPulledInterfaces() {
    final MoveMemberInterfaceEntry[] pulledInterfaceEntries = getPulledInterfaceEntries();
    JavaType[] ret = new JavaType[pulledInterfaceEntries.length];
    for (int i = 0; i < pulledInterfaceEntries.length; i++) {
      final MoveMemberInterfaceEntry pulledInterfaceEntry = pulledInterfaceEntries[i];
      final JavaType interfaceClass = pulledInterfaceEntry.getInterfaceClass();
      ret[i] = interfaceClass;
    }
    return ret;
  }

  public boolean hasReplaceUsages() {
    return _replaceUsages.isSelected();
  }

  public boolean hasPreview() {
    return _preview.isSelected();
  }

  /**
   * Shared listener for the replace-usages checkbox and the browse button.
   */
  public void actionPerformed(ActionEvent e) {
    final Object source = e.getSource();
    if (source == _replaceUsages) {
      // Unchecking replace usages disables preview but keeps its selected state. The controller
      // reads preview only when replace usages is on.
      _preview.setEnabled(_replaceUsages.isSelected() && !Util.isPreviewOnly(getSourceSourceClass()));
    } else if (source == _browsePackage) {
      whenBrowse();
    }
  }


  private void whenBrowse() {
    // retrieve the current project
    final Project project = getContext().getProject();
    final String oldPkg = _pkgName.getText();
    // The result is applied only if exactly one name comes back; any other length leaves the
    // package field unchanged.
    final String[] newPkgName = ClassPackageBrowserV2.browseClassOrPackage(this,
        project, 1, false, null, oldPkg);
    if (newPkgName.length == 1) {
      _pkgName.setText(newPkgName[0]);
    }
  }
}
