package oracle.jdevimpl.refactoring.oprs.movemember.movestatic;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import oracle.bali.share.nls.StringUtils;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.model.Project;
import oracle.javatools.parser.java.v2.SourceFactory;
import oracle.javatools.parser.java.v2.model.JavaMember;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceClassBody;
import oracle.javatools.parser.java.v2.model.SourceElement;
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
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.refactoring.util.RefactoringCommandSupport;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.util.FindMemberUsages;

/**
 * Moves a static field or method to another class of the sources: the declaration is
 * moved, and every use of it is qualified with the target class.
 */
public class MoveStaticOperation
{
  public MoveStaticOperation()
  {
  }

  /**
   * Asks for the target class and moves the member there.
   *
   * @param context the action context.
   * @param selectedElement a static field or method.
   */
  public void whenMoveMembers(Context context, SourceMember selectedElement)
  {
    if (selectedElement == null || !selectedElement.isStatic())
    {
      return;
    }

    String title = MessageFormat.format(RefactoringArb.getString(113),
                                        selectedElement.getName());
    String label = StringUtils.stripMnemonic(RefactoringArb.getString(120));
    Object answer = JOptionPane.showInputDialog(Ide.getMainWindow(), label, title,
                                                JOptionPane.PLAIN_MESSAGE, null, null, "");
    if (answer == null || answer.toString().trim().length() == 0)
    {
      return;
    }

    Project project = context.getProject();
    JavaManager javaManager = JavaManager.getJavaManager(project);
    SourceClass targetClass = javaManager.getSourceClass(answer.toString().trim());
    if (targetClass == null || targetClass.equals(selectedElement.getOwningClass()) ||
        !Util.canRefactor(context, targetClass.getOwningSourceFile().getURL()))
    {
      Util.showRefactoringErrorMessage(StringUtils.stripMnemonic(RefactoringArb.getString(4)),
                                       RefactoringArb.getString(122));
      return;
    }

    moveMember(context, selectedElement, targetClass);
  }

  /**
   * Moves the member and qualifies its uses.
   *
   * @return true if the change was committed.
   */
  public boolean moveMember(Context context, SourceMember member, SourceClass targetClass)
  {
    Project project = context.getProject();
    String memberName = member.getName();

    // Uses are collected before anything changes, while they still resolve to the member.
    List methodCalls = new ArrayList();
    List fieldAccesses = new ArrayList();
    FindMemberUsages finder = new FindMemberUsages((JavaMember) member);
    finder.findMemberUsages(project,
                            new FindMemberUsages.FillListsUsageListener(null, methodCalls,
                                                                        fieldAccesses));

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
                                                        memberName));
        }
      }

      // Move the declaration.
      SourceFile targetFile = targetClass.getOwningSourceFile();
      commandSupport.beginTransaction(targetFile);
      commandSupport.beginTransaction(member.getOwningSourceFile());
      SourceClassBody targetBody = targetClass.getSourceBody();
      SourceElement moved;
      if (member instanceof SourceFieldVariable)
      {
        SourceFieldVariable copy = (SourceFieldVariable) member.cloneSelf(targetFile);
        SourceFieldDeclaration declaration = targetFile.getFactory().createFieldDeclaration(copy);
        declaration.addSelf(targetBody);
        moved = declaration;
      }
      else
      {
        SourceMethod copy = (SourceMethod) member.cloneSelf(targetFile);
        copy.addSelf(targetBody);
        moved = copy;
      }
      member.removeSelf();

      ret = moved != null &&
            commandSupport.commit(context, MessageFormat.format(RefactoringArb.getString(113),
                                                                memberName));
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
