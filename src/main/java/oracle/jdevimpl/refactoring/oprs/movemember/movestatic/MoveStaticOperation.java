package oracle.jdevimpl.refactoring.oprs.movemember.movestatic;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.ide.Context;
import oracle.ide.model.Project;
import oracle.javatools.parser.java.v2.SourceFactory;
import oracle.javatools.parser.java.v2.model.JavaField;
import oracle.javatools.parser.java.v2.model.JavaMember;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceClassBody;
import oracle.javatools.parser.java.v2.model.SourceFieldDeclaration;
import oracle.javatools.parser.java.v2.model.SourceFieldVariable;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceImport;
import oracle.javatools.parser.java.v2.model.SourceMember;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.expression.SourceDotExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceInvokeExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceMethodCallExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceSimpleNameExpression;
import oracle.jdeveloper.refactoring.util.RefactoringCommandSupport;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.util.FindMemberUsages;
import oracle.jdevimpl.refactoring.util.Visitor;

/**
 * Moves static fields and methods to another class of the sources: the declarations are
 * moved, and every use of them is qualified with the target class.
 */
public class MoveStaticOperation
{
  public MoveStaticOperation()
  {
  }

  /**
   * Asks for the target class and the static members to move (the selected one ticked), and
   * moves the chosen members there.
   *
   * @param context the action context.
   * @param selectedElement a static field or method.
   */
  public void whenMoveMembers(Context context, SourceMember selectedElement)
  {
    if (selectedElement == null || !selectedElement.isStatic() ||
        !(selectedElement.getOwningClass() instanceof SourceClass))
    {
      return;
    }

    MoveStaticDialog dialog = new MoveStaticDialog(context, selectedElement);
    if (dialog.init())
    {
      dialog.preselectMember(selectedElement);
      if (dialog.runDialog())
      {
        // getPulledMembers matches the abstract entry class exactly and so finds nothing; the
        // methods and fields are asked for apart, each in source order.
        List members = new ArrayList(Arrays.asList(dialog.getPulledFields()));
        members.addAll(Arrays.asList(dialog.getPulledMethods()));
        Collections.sort(members, Util.SOURCE_ELEMENT_POSITION_COMPARATOR);
        moveMembers(context, (SourceMember[]) members.toArray(new SourceMember[members.size()]),
                    dialog.getTarget(), selectedElement.getName());
      }
    }
  }

  /**
   * Moves the members, in one change, and qualifies their uses with the target class.
   *
   * @param title names the change: the name of the member the user started from.
   * @return true if the change was committed.
   */
  public boolean moveMembers(Context context, SourceMember[] members, SourceClass targetClass,
                             String title)
  {
    Project project = context.getProject();

    // Uses are collected before anything changes, while they still resolve to the members.
    List methodCalls = new ArrayList();
    List fieldAccesses = new ArrayList();
    List fieldNames = new ArrayList();
    for (int i = 0; i < members.length; i++)
    {
      FindMemberUsages finder = new FindMemberUsages((JavaMember) members[i]);
      List accesses = new ArrayList();
      finder.findMemberUsages(project,
                              new FindMemberUsages.FillListsUsageListener(null, methodCalls,
                                                                          accesses));
      fieldAccesses.addAll(accesses);
      fieldNames.addAll(Collections.nCopies(accesses.size(), members[i].getName()));
    }
    // Uses in the moved members of the static fields and methods that stay need their class.
    final List movedMembers = Arrays.asList(members);
    final List stayingUses = new ArrayList();
    final List stayingQualifiers = new ArrayList();
    for (int i = 0; i < members.length; i++)
    {
      final SourceClass sourceClass = members[i].getEnclosingClass();
      final String qualifier = getName(targetClass.getOwningSourceFile(), sourceClass);
      new Visitor()
      {
        protected void whenEnterMethodCallExpression(SourceMethodCallExpression call)
        {
          if (call.getLhsOperand() == null && stays(call.getResolvedMethod()))
          {
            stayingUses.add(call);
            stayingQualifiers.add(qualifier);
          }
        }

        protected void whenEnterSimpleNameExpression(SourceSimpleNameExpression name)
        {
          Object field = name.getResolvedObject();
          if (field instanceof JavaField && stays((JavaField) field))
          {
            stayingUses.add(name);
            stayingQualifiers.add(qualifier);
          }
        }

        private boolean stays(JavaMember member)
        {
          return member != null && member.isStatic() &&
                 sourceClass.equals(member.getOwningClass()) && !movedMembers.contains(member);
        }
      }.visit(members[i]);
    }

    RefactoringCommandSupport commandSupport = new RefactoringCommandSupport();
    boolean ret = false;
    try
    {
      for (int i = 0; i < methodCalls.size(); i++)
      {
        SourceInvokeExpression call = (SourceInvokeExpression) methodCalls.get(i);
        if (call instanceof SourceMethodCallExpression)
        {
          SourceFile file = call.getOwningSourceFile();
          commandSupport.beginTransaction(file);
          call.setLhsOperand(file.getFactory().createExpression(getName(file, targetClass)));
        }
      }
      for (int i = 0; i < fieldAccesses.size(); i++)
      {
        SourceExpression access = (SourceExpression) fieldAccesses.get(i);
        if (access instanceof SourceSimpleNameExpression || access instanceof SourceDotExpression)
        {
          SourceFile file = access.getOwningSourceFile();
          commandSupport.beginTransaction(file);
          SourceFactory factory = file.getFactory();
          access.replaceSelf(factory.createDotReference(factory.createExpression(getName(file, targetClass)),
                                                        (String) fieldNames.get(i)));
        }
      }

      for (int i = 0; i < stayingUses.size(); i++)
      {
        SourceExpression use = (SourceExpression) stayingUses.get(i);
        commandSupport.beginTransaction(use.getOwningSourceFile());
        SourceFactory factory = use.getOwningSourceFile().getFactory();
        SourceExpression qualifier = factory.createExpression((String) stayingQualifiers.get(i));
        if (use instanceof SourceMethodCallExpression)
        {
          ((SourceMethodCallExpression) use).setLhsOperand(qualifier);
        }
        else
        {
          use.replaceSelf(factory.createDotReference(qualifier,
                                                     ((SourceSimpleNameExpression) use).getName()));
        }
      }

      // Move the declarations, in source order.
      SourceFile targetFile = targetClass.getOwningSourceFile();
      commandSupport.beginTransaction(targetFile);
      SourceClassBody targetBody = targetClass.getSourceBody();
      for (int i = 0; i < members.length; i++)
      {
        SourceMember member = members[i];
        commandSupport.beginTransaction(member.getOwningSourceFile());
        if (member instanceof SourceFieldVariable)
        {
          SourceFieldVariable copy = (SourceFieldVariable) member.cloneSelf(targetFile);
          SourceFieldDeclaration declaration = targetFile.getFactory().createFieldDeclaration(copy);
          declaration.addSelf(targetBody);
        }
        else
        {
          SourceMethod copy = (SourceMethod) member.cloneSelf(targetFile);
          copy.addSelf(targetBody);
        }
        member.removeSelf();
      }

      ret = members.length > 0 &&
            commandSupport.commit(context, MessageFormat.format(RefactoringArb.getString(113),
                                                                title));
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (!ret)
      {
        commandSupport.abort();
      }
    }
    return ret;
  }

  /**
   * How the file names the target class: by its simple name when the file is in its package
   * or imports it, else by its qualified name.
   */
  private static String getName(SourceFile file, SourceClass targetClass)
  {
    String qualifiedName = targetClass.getQualifiedName();
    if (targetClass.getOwningClass() == null)
    {
      if (targetClass.getPackageName().equals(file.getPackageName()))
      {
        return targetClass.getName();
      }
      for (SourceImport sourceImport : file.getSourceImports())
      {
        if (!sourceImport.isStatic() && qualifiedName.equals(sourceImport.getName()))
        {
          return targetClass.getName();
        }
      }
    }
    return qualifiedName;
  }
}
