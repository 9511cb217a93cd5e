package oracle.jdevimpl.refactoring.oprs.convertanotoinner;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import oracle.bali.share.nls.StringUtils;
import oracle.ide.Context;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.javatools.parser.java.v2.SourceFactory;
import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceMember;
import oracle.javatools.parser.java.v2.model.SourceVariable;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceNewClassExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceSimpleNameExpression;
import oracle.jdeveloper.java.util.SourceElementAsList;
import oracle.jdeveloper.refactoring.util.RefactoringCommandSupport;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.ElementAt;
import oracle.jdevimpl.refactoring.jotpatch.Patch;

/**
 * Convert Anonymous to Inner Class: the anonymous class at the caret becomes a member
 * class of the enclosing class. The local variables it uses become fields set by a
 * constructor, the arguments of the creation are passed on to the superclass
 * constructor, and the creation becomes "new Name(arguments, variables)".
 */
public class ConvertAnonymousToInnerController implements Controller
{
  public boolean update(IdeAction action, Context context)
  {
    action.setEnabled(getAnonymousClass(context) != null);
    return true;
  }

  public boolean handleEvent(IdeAction action, Context context)
  {
    SourceClass anonymousClass = getAnonymousClass(context);
    if (anonymousClass != null)
    {
      whenConvert(context, anonymousClass);
    }
    return true;
  }

  /**
   * The innermost class around the caret, if it is anonymous and can be refactored.
   */
  private static SourceClass getAnonymousClass(Context context)
  {
    if (context == null || context.getWorkspace() == null || context.getProject() == null)
    {
      return null;
    }
    SourceClass sourceClass = ElementAt.getSourceClassAt(context, false, false);
    if (sourceClass == null || !sourceClass.isAnonymous() ||
        !(sourceClass.getParent() instanceof SourceNewClassExpression) ||
        getOuterClass(sourceClass) == null || !Util.canRefactor(sourceClass))
    {
      return null;
    }
    return sourceClass;
  }

  /**
   * The class whose member the new class becomes: the one enclosing the creation.
   */
  private static SourceClass getOuterClass(SourceClass anonymousClass)
  {
    SourceElement creation = anonymousClass.getParent();
    return (SourceClass) Util.getAncestorOfClass(SourceClass.class, creation);
  }

  private static void whenConvert(Context context, SourceClass anonymousClass)
  {
    SourceVariable[] captured = getCapturedVariables(anonymousClass);
    SourceMember enclosingMember =
      (SourceMember) Util.getAncestorOfClass(SourceMember.class, anonymousClass.getParent());
    boolean canBeStatic = enclosingMember != null && enclosingMember.isStatic();

    ConvertDialog dialog = new ConvertDialog(context, anonymousClass, captured, canBeStatic);
    if (dialog.runDialog())
    {
      convert(context, anonymousClass, captured, dialog.getClassName(),
              dialog.getVariableNames(), dialog.isMakeStaticSelected());
    }
  }

  /**
   * The local variables and parameters declared outside the anonymous class that its
   * body reads, in order of first use.
   */
  private static SourceVariable[] getCapturedVariables(SourceClass anonymousClass)
  {
    List<SourceVariable> ret = new ArrayList<SourceVariable>();
    List names = SourceElementAsList.asList(anonymousClass, new int[] { 57 });
    for (int i = 0; i < names.size(); i++)
    {
      SourceSimpleNameExpression name = (SourceSimpleNameExpression) names.get(i);
      JavaHasType resolved = name.getResolvedObject();
      if (resolved == null || resolved.getElementKind() != 7)
      {
        continue;
      }
      SourceElement declaration = resolved.getSourceElement();
      if (declaration instanceof SourceVariable && !Patch.contains(anonymousClass, declaration) &&
          !ret.contains(declaration))
      {
        ret.add((SourceVariable) declaration);
      }
    }
    return ret.toArray(new SourceVariable[ret.size()]);
  }

  /**
   * Does the conversion.
   *
   * @param variableNames the field name of each captured variable, null for those left
   *        out (their uses are left as they are).
   * @return true if the change was committed.
   */
  public static boolean convert(Context context, SourceClass anonymousClass,
                                SourceVariable[] captured, String className,
                                String[] variableNames, boolean makeStatic)
  {
    SourceNewClassExpression creation = (SourceNewClassExpression) anonymousClass.getParent();
    SourceClass outerClass = getOuterClass(anonymousClass);
    SourceFile sourceFile = anonymousClass.getOwningSourceFile();
    JavaType supertype = creation.getSourceType().getResolvedType();
    if (supertype == null)
    {
      return false;
    }

    RefactoringCommandSupport commandSupport = new RefactoringCommandSupport();
    boolean ret = false;
    try
    {
      commandSupport.beginTransaction(sourceFile);
      SourceFactory factory = sourceFile.getFactory();

      // Uses of renamed variables get the field name before the body is copied.
      List names = SourceElementAsList.asList(anonymousClass, new int[] { 57 });
      for (int i = 0; i < names.size(); i++)
      {
        SourceSimpleNameExpression name = (SourceSimpleNameExpression) names.get(i);
        JavaHasType resolved = name.getResolvedObject();
        SourceElement declaration = resolved != null ? resolved.getSourceElement() : null;
        for (int j = 0; j < captured.length; j++)
        {
          if (captured[j].equals(declaration) && variableNames[j] != null &&
              !variableNames[j].equals(captured[j].getName()))
          {
            name.setName(variableNames[j]);
          }
        }
      }

      // The new class, written out and parsed as a class body member.
      StringBuilder text = new StringBuilder();
      text.append("private ");                                   // NOI18N
      if (makeStatic)
      {
        text.append("static ");                                  // NOI18N
      }
      text.append("class ").append(className);                   // NOI18N
      text.append(supertype.isInterface() ? " implements " : " extends "); // NOI18N
      text.append(creation.getSourceType().getText()).append(" {\n");

      StringBuilder parameters = new StringBuilder();
      StringBuilder superArguments = new StringBuilder();
      StringBuilder assignments = new StringBuilder();
      StringBuilder arguments = new StringBuilder();
      for (int i = 0; i < creation.getArgumentCount(); i++)
      {
        SourceExpression argument = creation.getArgumentAt(i);
        JavaType type = argument.getResolvedType();
        String parameterName = "arg" + i;                        // NOI18N
        append(parameters, (type != null ? type.getQualifiedName() : "Object") + " " +
               parameterName);
        append(superArguments, parameterName);
        append(arguments, argument.getText());
      }
      for (int i = 0; i < captured.length; i++)
      {
        if (variableNames[i] == null)
        {
          continue;
        }
        String typeText = captured[i].getSourceType().getText();
        text.append("  private final ").append(typeText).append(' ') // NOI18N
            .append(variableNames[i]).append(";\n");
        append(parameters, typeText + " " + variableNames[i]);
        assignments.append("    this.").append(variableNames[i]).append(" = ") // NOI18N
                   .append(variableNames[i]).append(";\n");
        append(arguments, captured[i].getName());
      }
      if (parameters.length() > 0)
      {
        text.append("  ").append(className).append('(').append(parameters).append(") {\n");
        if (superArguments.length() > 0)
        {
          text.append("    super(").append(superArguments).append(");\n"); // NOI18N
        }
        text.append(assignments).append("  }\n");
      }
      String bodyText = anonymousClass.getSourceBody().getText();
      // The anonymous body keeps its members; its braces are the new class's.
      int open = bodyText.indexOf('{');
      int close = bodyText.lastIndexOf('}');
      if (open >= 0 && close > open)
      {
        text.append(bodyText, open + 1, close);
      }
      text.append("}\n");

      SourceClass newClass = parseMemberClass(factory, className, text.toString());
      if (newClass != null)
      {
        if (!makeStatic)
        {
          newClass.removeModifiers(Modifier.STATIC);
        }
        newClass.addSelf(outerClass.getSourceBody());
        creation.replaceSelf(factory.createExpressionFromText(
          "new " + className + "(" + arguments + ")")); // NOI18N
        ret = commandSupport.commit(context,
                                    StringUtils.stripMnemonic(RefactoringArb.getString(357)));
      }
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

  private static void append(StringBuilder list, String item)
  {
    if (list.length() > 0)
    {
      list.append(", ");
    }
    list.append(item);
  }

  /**
   * The member class declared by the text: the anonymous creation of an Object whose
   * body holds the class, parsed as an expression, gives the class.
   */
  private static SourceClass parseMemberClass(SourceFactory factory, String className,
                                              String classText)
  {
    SourceExpression holder =
      factory.createExpressionFromText("new Object() {\n" + classText + "}"); // NOI18N
    List classes = SourceElementAsList.asList(holder, new int[] { 3 });
    for (int i = 0; i < classes.size(); i++)
    {
      SourceClass sourceClass = (SourceClass) classes.get(i);
      if (className.equals(sourceClass.getName()))
      {
        sourceClass.removeSelf();
        return sourceClass;
      }
    }
    return null;
  }
}
