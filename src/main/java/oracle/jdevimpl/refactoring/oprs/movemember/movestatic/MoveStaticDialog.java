package oracle.jdevimpl.refactoring.oprs.movemember.movestatic;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import oracle.ide.Context;
import oracle.ide.util.MultiMap;
import oracle.ide.util.ResourceUtils;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFieldVariable;
import oracle.javatools.parser.java.v2.model.SourceMember;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.jdeveloper.controls.classpick.ClassPickerFactory;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.oprs.movemember.MoveMemberDialog;
import oracle.jdevimpl.refactoring.oprs.movemember.MoveMemberEntry;
import oracle.jdevimpl.refactoring.oprs.movemember.MoveMemberTableModel;

/**
 * The Move dialog for static members: the target class (a text field with class completion) and
 * the table of the source class's static fields and methods, to tick the ones to move.
 */
public class MoveStaticDialog extends MoveMemberDialog
{
  public static final String PREFERENCE_KEY = "MOVE_STATIC_PREF_KEY";

  private final SourceMember _member;
  private JTextField _targetField;
  /** Set by canClose when the target names a class the members may move to. */
  private SourceClass _target;

  public MoveStaticDialog(Context context, SourceMember member)
  {
    super(PREFERENCE_KEY, context, (SourceClass) member.getOwningClass());
    _member = member;
  }

  /**
   * Lays out the target field (rows 0 and 1) and the members table (rows 9 and 10), as the pull
   * up dialog does.
   */
  public boolean init()
  {
    setPreferredSize(new Dimension(420, 240));
    _targetField = new JTextField();
    ClassPickerFactory.attach(_targetField, getContext(), 0);
    updateOnChanges(_targetField);
    JLabel targetLabel = new JLabel();
    ResourceUtils.resLabel(targetLabel, _targetField, RefactoringArb.getString(120));

    _members = createTable();
    // Abstract makes no sense for a static member.
    Iterator entries = ((MoveMemberTableModel) _members.getModel()).getEntries().iterator();
    while (entries.hasNext())
    {
      ((MoveMemberEntry) entries.next()).setEnabled(MoveMemberTableModel.COLUMN_ABSTRACT, false);
    }
    JScrollPane scrollPane = new JScrollPane(_members);
    scrollPane.getViewport().setBackground(_members.getBackground());
    JLabel membersLabel = new JLabel();
    ResourceUtils.resLabel(membersLabel, _members, RefactoringArb.getString(89));

    Insets insets = new Insets(2, 2, 2, 2);
    add(targetLabel, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                            GridBagConstraints.NONE, insets, 0, 0));
    add(_targetField, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                             GridBagConstraints.HORIZONTAL, insets, 0, 0));
    add(membersLabel, new GridBagConstraints(0, 9, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                             GridBagConstraints.NONE, insets, 0, 0));
    add(scrollPane, new GridBagConstraints(0, 10, 2, 1, 1.0, 1.0, GridBagConstraints.WEST,
                                           GridBagConstraints.BOTH, insets, 0, 0));
    return true;
  }

  /** The chosen target; null until the dialog closed with OK. */
  public SourceClass getTarget()
  {
    return _target;
  }

  /**
   * The target must name a source class, by its qualified name or by its name in the source
   * class's package, other than the source class, that may be changed; when it already declares
   * a chosen member the user must confirm. Otherwise the dialog stays open.
   */
  protected boolean canClose()
  {
    SourceClass source = getSourceSourceClass();
    String name = _targetField.getText().trim();
    JavaManager javaManager = JavaManager.getJavaManager(getContext().getProject());
    SourceClass target = javaManager.getSourceClass(name);
    if (target == null && name.indexOf('.') < 0 && source.getPackageName().length() > 0)
    {
      target = javaManager.getSourceClass(source.getPackageName() + "." + name);
    }
    if (target == null || target.equals(source) ||
        !Util.canRefactor(getContext(), target.getOwningSourceFile().getURL()))
    {
      Util.showRefactoringErrorMessage(getTitle(), RefactoringArb.getString(122));
      return false;
    }
    if (!confirmCanProceedWithExistingMembers(target))
    {
      return false;
    }
    _target = target;
    return true;
  }

  protected void updateOKButton()
  {
    setOKButtonEnabled(hasSelection() && _targetField != null &&
                       _targetField.getText().trim().length() > 0);
  }

  protected String getDialogTitle()
  {
    return MessageFormat.format(RefactoringArb.getString(113), _member.getName());
  }

  protected String getHelpTopicID()
  {
    return "f1_jrf_dmovemembers_html";
  }

  protected Collection getMoveableFields()
  {
    ArrayList fields = new ArrayList();
    for (SourceFieldVariable field : getSourceSourceClass().getSourceFieldVariables())
    {
      if (field.isStatic() && !field.isEnumConstant())
      {
        fields.add(field);
      }
    }
    return fields;
  }

  protected Collection getMoveableMethods()
  {
    ArrayList methods = new ArrayList();
    for (SourceMethod method : getSourceSourceClass().getSourceMethods())
    {
      if (method.isStatic())
      {
        methods.add(method);
      }
    }
    return methods;
  }

  protected Collection getMoveableInterfaces()
  {
    return Collections.EMPTY_LIST;
  }

  /**
   * Maps each static member to the static members whose body or initializer uses it, so the
   * table marks a member that a ticked one needs.
   */
  protected MultiMap calculateDependencies(SourceClass sourceClass)
  {
    MultiMap usedBy = new MultiMap();
    for (Object method : getMoveableMethods())
    {
      HashSet used = calculateDependencies(sourceClass, ((SourceMethod) method).getBlock());
      for (Object element : used)
      {
        usedBy.add((SourceElement) element, method);
      }
    }
    for (Object field : getMoveableFields())
    {
      HashSet used = calculateDependencies(sourceClass, ((SourceFieldVariable) field).getInitializer());
      for (Object element : used)
      {
        usedBy.add((SourceElement) element, field);
      }
    }
    return usedBy;
  }
}
