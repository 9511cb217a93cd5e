/*
 * Builds and reads the member table of a move-member refactoring dialog, and leaves five things to
 * subclasses: the candidate interfaces, methods and fields, the title, the dependency map and the
 * close check. createTable builds a MoveMemberTableModel with one entry per candidate, sorted by
 * source position. It links each member entry to the entries in its dependency list and each
 * method entry to the interfaces whose methods it matches, and keeps OK enabled only while some
 * entry is included. The getPulled methods then return the included entries, or their source
 * elements in source order. Closing goes through vetoableChange, and
 * confirmCanProceedWithExistingMembers warns about members the target already declares and records
 * their names.
 */
package oracle.jdevimpl.refactoring.oprs.movemember;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

import oracle.bali.ewt.dialog.JEWTDialog;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.IdeMainWindow;
import oracle.ide.dialogs.WizardLauncher;
import oracle.ide.util.MultiMap;
import oracle.ide.util.ResourceUtils;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaField;
import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFieldVariable;
import oracle.javatools.parser.java.v2.model.SourceMember;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceMethodCallExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceSimpleNameExpression;
import oracle.jdeveloper.refactoring.dialogs.BaseDialog;
import oracle.jdeveloper.refactoring.dialogs.CopyableInteger;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.jotpatch.Patch;
import oracle.jdevimpl.refactoring.util.Visitor;

public abstract class MoveMemberDialog extends BaseDialog implements VetoableChangeListener {

  /**
   * Class whose members are offered; createTableModel also searches it for methods matching
   * interface methods.
   */
  private SourceClass _sourceClass;
  /**
   * The reading methods cast this table's model to MoveMemberTableModel, so it must hold such a
   * table, for instance one from createTable, before they are called.
   */
  protected JTable _members;
  /**
   * Names found by the last confirmCanProceedWithExistingMembers call; null until that method has
   * run.
   */
  private ArrayList existingSuperMembers;

  /**
   * createTableModel casts each element to SourceFieldVariable.
   */
  protected abstract Collection getMoveableFields();

  /**
   * createTableModel casts each element to SourceMethod.
   */
  protected abstract Collection getMoveableMethods();

  /**
   * createTableModel casts each element to JavaType and reads its declared methods.
   */
  protected abstract Collection getMoveableInterfaces();

  protected abstract String getDialogTitle();

  /**
   * Must map each member to the source elements that become its used-by entries; elements without
   * a table entry are dropped when linked. calculateDownDependencies builds one such map.
   */
  protected abstract MultiMap calculateDependencies(SourceClass sclazz);

  // whether the dialog may be closed; a false result vetoes the close
  protected abstract boolean canClose();

  public MoveMemberDialog(String bundleKey,
                          Context context,
                          SourceClass source) {
    super(bundleKey, context);
    _sourceClass = source;
  }

  /**
   * The table starts with an empty column model, which updateTableColumns fills from the new
   * model.
   */
  protected JTable createTable() {
    final MoveMemberTableModel model = createTableModel();
    DefaultTableColumnModel columnModel = new DefaultTableColumnModel();
    JTable ret = new MoveMemberTable(model, columnModel);
    updateTableColumns(ret);
    return ret;
  }

  protected void updateTableColumns(JTable table) {
    MoveMemberTableModel tableModel =
      (MoveMemberTableModel)table.getModel();
    DefaultTableColumnModel columnModel =
      (DefaultTableColumnModel)table.getColumnModel();
    // Clears existing columns first, so calling this again does not duplicate them.
    while (columnModel.getColumnCount() > 0) {
      TableColumn column = columnModel.getColumn(0);
      columnModel.removeColumn(column);
    }
    // Exactly four columns, indices 0 to 3, matching the four values MoveMemberEntry.getValueAt
    // returns.
    for (int columnIndex = 0; columnIndex <= 3; columnIndex++) {
      int width = MoveMemberTableModel.getColumnWidth(columnIndex);
      Class columnClass = tableModel.getColumnClass(columnIndex);
      String columnName = tableModel.getColumnName(columnIndex);
      // Each column takes the table's default renderer and editor for the model's column class, so
      // a cell's look follows its column type.
      TableColumn column =
        new TableColumn(columnIndex, width, table.getDefaultRenderer(columnClass),
                        table.getDefaultEditor(columnClass));
      column.setHeaderValue(columnName);
      columnModel.addColumn(column);
    }
  }

  protected MoveMemberTableModel createTableModel() {
    MoveMemberTableModel tableModel = new MoveMemberTableModel();
    Collection interfaces = getMoveableInterfaces();
    Collection declaredMethods = getMoveableMethods();
    Collection declaredFields = getMoveableFields();
    // Maps each source-class method to every candidate interface that declares a method with the
    // same name and parameter types.
    MultiMap methodToItface = new MultiMap();
    for (Iterator itInterfaces = interfaces.iterator();
         itInterfaces.hasNext(); ) {
      JavaType itface = (JavaType)itInterfaces.next();
      Collection itfaceMethods = itface.getDeclaredMethods();
      for (Iterator itInterfaceMethods = itfaceMethods.iterator();
           itInterfaceMethods.hasNext(); ) {
        JavaMethod interfaceMethod = (JavaMethod)itInterfaceMethods.next();
        JavaType[] parameterTypes =
          Patch.getParameterTypes(interfaceMethod);
        JavaMethod foundMethod =
          _sourceClass.getMethod(interfaceMethod.getName(),
                                 parameterTypes);
        // Interface methods the source class lacks are skipped.
        if (foundMethod != null) {
          methodToItface.add(foundMethod, itface);
        }
      }
    }
    // Computed before any entry exists; its keys and values are source elements, which
    // elementToEntry later turns into entries.
    MultiMap memberDependencies = calculateDependencies(_sourceClass);
    int entryCount =
      interfaces.size() + declaredMethods.size() + declaredFields.size();
    ArrayList entries = new ArrayList(entryCount);
    // Keyed by the interface types, methods and fields themselves, so a dependency or interface
    // element maps straight to its row.
    HashMap elementToEntry = new HashMap(entryCount);
    for (Iterator iterator = interfaces.iterator(); iterator.hasNext(); ) {
      JavaType itface = (JavaType)iterator.next();
      MoveMemberInterfaceEntry entry = new MoveMemberInterfaceEntry(itface);
      entries.add(entry);
      elementToEntry.put(itface, entry);
    }
    for (Iterator iterator = declaredMethods.iterator(); iterator.hasNext(); ) {
      SourceMethod declaredMethod = (SourceMethod)iterator.next();
      MoveMemberMethodEntry entry =
        new MoveMemberMethodEntry(declaredMethod);
      entries.add(entry);
      elementToEntry.put(declaredMethod, entry);
    }
    for (Iterator iterator = declaredFields.iterator(); iterator.hasNext(); ) {
      SourceFieldVariable declaredField = (SourceFieldVariable)iterator.next();
      MoveMemberFieldEntry entry =
        new MoveMemberFieldEntry(declaredField);
      entries.add(entry);
      elementToEntry.put(declaredField, entry);
    }
    // Orders rows by start offset: offsets 120 and 40 compare as 80, so the entry at 40 comes
    // first, interleaving interfaces, methods and fields by position.
    Collections.sort(entries, new Comparator() {
        public int compare(Object o1, Object o2) {
          MoveMemberEntry entry1 = (MoveMemberEntry)o1;
          MoveMemberEntry entry2 = (MoveMemberEntry)o2;
          return entry1.getStartOffset() - entry2.getStartOffset();
        }
      });
    // Links are set only after every entry exists, because a member may depend on one declared
    // later in the class.
    for (int index = 0; index < entries.size(); index++) {
      MoveMemberEntry entry = (MoveMemberEntry)entries.get(index);
      // Interface entries get no links and are added as they are.
      if (entry instanceof MoveMemberMemberEntry) {
        MoveMemberMemberEntry pullUpMemberEntry =
          (MoveMemberMemberEntry)entry;
        SourceElement declaredElement =
          pullUpMemberEntry.getSourceMember();
        List usedBySourceElements = memberDependencies.get(declaredElement);
        List usedByEntries =
          convertToEntryList(usedBySourceElements, elementToEntry);
        pullUpMemberEntry.setUsedBy(usedByEntries);
        if (pullUpMemberEntry instanceof MoveMemberMethodEntry) {
          MoveMemberMethodEntry methodEntry =
            (MoveMemberMethodEntry)pullUpMemberEntry;
          // Only method entries get interfaces; a method matching none gets an empty list.
          List memberOfItfaceElements = methodToItface.get(declaredElement);
          List memberOfItfaceEntries =
            convertToEntryList(memberOfItfaceElements, elementToEntry);
          methodEntry.setItfaces(memberOfItfaceEntries);
        }
      }
      tableModel.addEntry(entry);
    }
    // Any table change, such as ticking an included box, recomputes whether OK is enabled.
    tableModel.addTableModelListener(new TableModelListener() {
        public void tableChanged(TableModelEvent e) {
          updateOKButton();
        }
      });
    return tableModel;
  }

  /**
   * Turns source elements into their entries, keeping order and dropping elements that have none.
   * A null list yields the shared immutable empty list, so callers must not add to the result.
   */
  private List convertToEntryList(List sourceElementList,
                                       HashMap elementToEntry) {
    if (sourceElementList != null) {
      ArrayList usedByEntries =
        new ArrayList(sourceElementList.size());
      for (int j = 0; j < sourceElementList.size(); j++) {
        Object usedBySourceElement = sourceElementList.get(j);
        MoveMemberEntry usedByEntry =
          (MoveMemberEntry)elementToEntry.get(usedBySourceElement);
        if (usedByEntry != null) {
          usedByEntries.add(usedByEntry);
        }
      }
      return usedByEntries;
    } else {
      return Collections.EMPTY_LIST;
    }
  }

  /**
   * Included method entries, in table order.
   */
  public MoveMemberMethodEntry[] getPulledMethodEntries() {
    ArrayList entries = getEntries(MoveMemberMethodEntry.class);
    return (MoveMemberMethodEntry[])entries.toArray(new MoveMemberMethodEntry[entries.size()]);
  }

  protected MoveMemberInterfaceEntry[] getPulledInterfaceEntries() {
    ArrayList entries = getEntries(MoveMemberInterfaceEntry.class);
    return (MoveMemberInterfaceEntry[])entries.toArray(new MoveMemberInterfaceEntry[entries.size()]);
  }

  /**
   * Method entries are collected before field entries, and the sort by source position then
   * interleaves them.
   */
  public SourceMember[] getPulledMembers() {
    ArrayList entries = getEntries(MoveMemberMethodEntry.class);
    entries.addAll(getEntries(MoveMemberFieldEntry.class));
    SourceMember[] ret = new SourceMember[entries.size()];
    for (int i = 0; i < entries.size(); i++) {
      MoveMemberMemberEntry memberEntry =
        (MoveMemberMemberEntry)entries.get(i);
      SourceMember sourceMember = memberEntry.getSourceMember();
      ret[i] = sourceMember;
    }
    Arrays.sort(ret, Util.SOURCE_ELEMENT_POSITION_COMPARATOR);
    return ret;
  }

  public SourceMethod[] getPulledMethods() {
    ArrayList entries = getEntries(MoveMemberMethodEntry.class);
    SourceMethod[] ret = new SourceMethod[entries.size()];
    for (int i = 0; i < entries.size(); i++) {
      MoveMemberMethodEntry moveMemberMethodEntry =
        (MoveMemberMethodEntry)entries.get(i);
      SourceMethod sourceMethod = moveMemberMethodEntry.getMethod();
      ret[i] = sourceMethod;
    }
    Arrays.sort(ret, Util.SOURCE_ELEMENT_POSITION_COMPARATOR);
    return ret;
  }

  public SourceFieldVariable[] getPulledFields() {
    ArrayList entries = getEntries(MoveMemberFieldEntry.class);
    SourceFieldVariable[] ret = new SourceFieldVariable[entries.size()];
    for (int i = 0; i < entries.size(); i++) {
      MoveMemberFieldEntry fieldEntry = (MoveMemberFieldEntry)entries.get(i);
      ret[i] = fieldEntry.getField();
    }
    Arrays.sort(ret, Util.SOURCE_ELEMENT_POSITION_COMPARATOR);
    return ret;
  }

  /**
   * Compares the exact runtime class, so entries of a subclass of pullUpClass are not returned;
   * only included entries are kept, in table order.
   */
  private ArrayList getEntries(final Class pullUpClass) {
    ArrayList ret = new ArrayList();
    MoveMemberTableModel tableModel =
      (MoveMemberTableModel)_members.getModel();
    ArrayList entries = tableModel.getEntries();
    for (int i = 0; i < entries.size(); i++) {
      Object entry = entries.get(i);
      if (pullUpClass == entry.getClass() &&
        entry instanceof MoveMemberEntry) {
        MoveMemberEntry moveMemberEntry = (MoveMemberEntry)entry;
        if (moveMemberEntry.isIncluded()) {
          ret.add(entry);
        }
      }
    }
    return ret;
  }

  public SourceClass getSourceSourceClass() {
    return _sourceClass;
  }

  /**
   * Collects the methods and fields of sourceClass that scope refers to, by visiting each method
   * call and simple name inside it. The HashSet keeps each member once however often it is used,
   * and a null scope yields an empty set.
   */
  final protected HashSet calculateDependencies(final SourceClass sourceClass,
                                                SourceElement scope) {
    final HashSet dependencies =
      new HashSet(0);
    Visitor visitor =
      new Visitor() {

        protected void whenEnterMethodCallExpression(SourceMethodCallExpression methodCallExpression) {
          JavaMethod resolvedMethod = methodCallExpression.getResolvedMethod();
          if (resolvedMethod != null) {
            // Only calls resolving to a method that has source and is declared in sourceClass
            // count; other methods add nothing.
            SourceMethod sourceMethod =
              (SourceMethod)resolvedMethod.getSourceElement();
            if (sourceMethod != null) {
              JavaType owningClass = sourceMethod.getOwningClass();
              if (sourceClass.equals(owningClass)) {
                dependencies.add(sourceMethod);
              }
            }
          }
        }

        // Only names resolving to a field variable of sourceClass count, so a local variable or
        // another class's field adds nothing.
        protected void whenEnterSimpleNameExpression(SourceSimpleNameExpression simpleNameExpression) {
          JavaHasType resolvedObject = simpleNameExpression.getResolvedObject();
          if (resolvedObject instanceof JavaField) {
            JavaField javaField = (JavaField)resolvedObject;
            SourceElement sourceElement = javaField.getSourceElement();
            if (sourceElement instanceof SourceFieldVariable) {
              SourceFieldVariable sourceFieldVariable =
                (SourceFieldVariable)sourceElement;
              JavaType declaringClass = javaField.getOwningClass();
              if (sourceClass.equals(declaringClass)) {
                dependencies.add(sourceFieldVariable);
              }
            }
          }
        }

      };
    if (scope != null) {
      visitor.visit(scope);
    }
    return dependencies;
  }

  protected String getTitle() {
    return getDialogTitle();
  }

  /**
   * No preference bits are set, and updateSettings below stores nothing.
   */
  protected int getDefaultPreferences() {
    return 0;
  }

  protected void updateSettings(CopyableInteger settings) {
  }

  protected void updateOKButton() {
    boolean hasSelection = hasSelection();
    setOKButtonEnabled(hasSelection);
  }

  /**
   * Stops at the first included entry; an empty table yields false, which disables OK.
   */
  protected boolean hasSelection() {
    boolean hasSelection = false;
    MoveMemberTableModel tableModel =
      (MoveMemberTableModel)_members.getModel();
    ArrayList entries = tableModel.getEntries();
    for (int i = 0; !hasSelection && i < entries.size(); i++) {
      Object entry = entries.get(i);
      if (entry instanceof MoveMemberEntry) {
        MoveMemberEntry moveMemberEntry = (MoveMemberEntry)entry;
        if (moveMemberEntry.isIncluded()) {
          hasSelection = true;
        }
      }
    }
    return hasSelection;
  }

  protected JComponent getDefaultFocusedComponent() {
    return _members;
  }

  /**
   * Registering here lets vetoableChange intercept this dialog's close.
   */
  public void setDlg(JEWTDialog dlg) {
    super.setDlg(dlg);
    dlg.addVetoableChangeListener(this);
  }

  /**
   * Only a change of the closed property to true is checked; when canClose returns false the
   * thrown veto keeps the dialog open.
   */
  public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
    String propertyName = evt.getPropertyName();
    if (propertyName.equals("closed")) {
      if (Boolean.TRUE.equals(evt.getNewValue())) {
        boolean canClose = canClose();
        if (!canClose) {
          throw new PropertyVetoException("", evt);
        }
      }
    }
  }

  /**
   * Lists the included methods and fields that target already declares: methods matched by name
   * and parameter types, fields by name. Method names come from the source method through
   * Util.getFullMethodName, with both class-name flags set to includeClassName. With the flag set,
   * a field count in class Target becomes Target.count.
   */
  protected final ArrayList getExistingMembers(JavaClass target,
                                               boolean includeClassName) {
    ArrayList memberNames = new ArrayList(1);
    ArrayList pulledMethods = new ArrayList();
    MoveMemberMethodEntry[] pulledMethodEntries =
      getPulledMethodEntries();
    for (int i = 0; i < pulledMethodEntries.length; i++) {
      MoveMemberMethodEntry pulledMethodEntry =
        pulledMethodEntries[i];
      SourceMethod method = pulledMethodEntry.getMethod();
      pulledMethods.add(method);
    }
    for (int i = 0; i < pulledMethods.size(); i++) {
      SourceMethod sourceMethod = (SourceMethod)pulledMethods.get(i);
      JavaType[] parameterTypes = Patch.getParameterTypes(sourceMethod);
      SourceMethod targetMethod =
        (SourceMethod)target.getDeclaredMethod(sourceMethod.getName(),
                                               parameterTypes);
      if (targetMethod != null) {
        String methodName =
          Util.getFullMethodName(sourceMethod, includeClassName,
                                 includeClassName, false);
        memberNames.add(methodName);
      }
    }
    SourceFieldVariable[] pulledFields = getPulledFields();
    for (int i = 0; i < pulledFields.length; i++) {
      SourceFieldVariable pulledField = pulledFields[i];
      String fieldName = pulledField.getName();
      SourceFieldVariable targetField =
        (SourceFieldVariable)target.getDeclaredField(fieldName);
      if (targetField != null) {
        if (includeClassName) {
          fieldName = target.getName() + "." + fieldName;
        }
        memberNames.add(fieldName);
      }
    }
    return memberNames;
  }

  /**
   * Includes every entry that equals the given member, and a null member changes nothing.
   * setIncluded on the entry bypasses the table model, so this call fires no TableModelEvent to
   * the OK-button listener.
   */
  public void preselectMember(SourceMember sourceMember) {
    if (sourceMember != null) {
      MoveMemberTableModel tableModel =
        (MoveMemberTableModel)_members.getModel();
      ArrayList entries = tableModel.getEntries();
      for (int i = 0; i < entries.size(); i++) {
        MoveMemberEntry moveMemberEntry = (MoveMemberEntry)entries.get(i);
        if (moveMemberEntry.equals(sourceMember)) {
          moveMemberEntry.setIncluded(true);
        }
      }
    }
  }

  /**
   * Returns true when target declares none of the included members. Otherwise it lists them in a
   * resizable dialog and returns false only if that dialog is not accepted.
   */
  protected boolean confirmCanProceedWithExistingMembers(JavaClass targetClass) {
    boolean canClose = true;
    // Uses bare names, without class qualifiers, and keeps them for getExistingSuperMembers either
    // way.
    existingSuperMembers = getExistingMembers(targetClass, false);
    if (!existingSuperMembers.isEmpty()) {
      String pattern =
        RefactoringArb.getString(124);
      Object arguments[] = { targetClass.getName() };
      String message =
        MessageFormat.format(pattern, arguments);
      JLabel label = new JLabel();
      JList list =
        new JList(existingSuperMembers.toArray(new Object[existingSuperMembers.size()]));
      ResourceUtils.resLabel(label, list, message);
      JPanel panel = new JPanel(new BorderLayout());
      panel.add(label, BorderLayout.NORTH);
      panel.add(new JScrollPane(list), BorderLayout.CENTER);
      IdeMainWindow mainWindow = Ide.getMainWindow();
      JEWTDialog dlg =
        new JEWTDialog(mainWindow, RefactoringArb.getString(119),
                              3);
      dlg.setOKButtonText(RefactoringArb.getString(370));
      dlg.setContent(panel);
      dlg.setResizable(true);
      if (!WizardLauncher.runDialog(dlg)) {
        canClose = false;
      }
    }
    return canClose;
  }

  /**
   * Maps each method to the members of its enclosing class that its block uses, and each field to
   * the class members its initializer uses. A null block or initializer adds nothing for that
   * member.
   */
  protected MultiMap calculateDownDependencies(SourceClass sharedInstance) {
    List sourceMethods = sharedInstance.getSourceMethods();
    MultiMap memberDependencies = new MultiMap();
    for (int i = 0; i < sourceMethods.size(); i++) {
      SourceMethod sourceMethod =
        (SourceMethod)sourceMethods.get(i);
      HashSet methodDependencies =
        calculateDependencies(sourceMethod.getEnclosingClass(),
                              sourceMethod.getBlock());
      for (Iterator iterator = methodDependencies.iterator(); iterator.hasNext(); ) {
        SourceElement sourceElement = (SourceElement)iterator.next();
        memberDependencies.add(sourceMethod, sourceElement);
      }
    }
    Collection sourceFieldVariables =
      sharedInstance.getSourceFieldVariables();
    for (Iterator itVariables = sourceFieldVariables.iterator(); itVariables.hasNext(); ) {
      SourceFieldVariable sourceFieldVariable =
        (SourceFieldVariable)itVariables.next();
      SourceExpression initializer = sourceFieldVariable.getInitializer();
      HashSet initializerDependencies =
        calculateDependencies(sharedInstance, initializer);
      for (Iterator iterator = initializerDependencies.iterator(); iterator.hasNext(); ) {
        SourceElement sourceElement = (SourceElement)iterator.next();
        memberDependencies.add(sourceFieldVariable, sourceElement);
      }
    }
    return memberDependencies;
  }

  /**
   * Null until confirmCanProceedWithExistingMembers has run.
   */
  public ArrayList getExistingSuperMembers() {
    return existingSuperMembers;
  }

}
