package oracle.jdevimpl.refactoring.oprs.convertanotoinner;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import oracle.bali.share.nls.StringUtils;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.dialogs.MessageDialog;
import oracle.javatools.parser.java.v2.SourceFactory;
import oracle.javatools.parser.java.v2.model.JavaElement;
import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.JavaMember;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceMember;
import oracle.javatools.parser.java.v2.model.SourceVariable;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceMethodCallExpression;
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
    // Static when the creation is in a static member, or when the body uses no instance of the
    // enclosing classes.
    boolean canBeStatic = (enclosingMember != null && enclosingMember.isStatic()) ||
                          !usesOuterInstance(anonymousClass);

    ConvertDialog dialog = new ConvertDialog(context, anonymousClass, captured, canBeStatic);
    if (dialog.runDialog())
    {
      convert(context, anonymousClass, captured, dialog.getClassName(),
              dialog.getVariableNames(), dialog.isMakeStaticSelected());
    }
  }

  /**
   * True when the anonymous class uses an instance member of a class around it, or X.this.
   */
  private static boolean usesOuterInstance(SourceClass anonymousClass)
  {
    List list = SourceElementAsList.asList(anonymousClass, new int[] { 53, 57, 60 });
    for (int i = 0; i < list.size(); i++)
    {
      SourceElement element = (SourceElement) list.get(i);
      JavaElement resolved = null;
      switch (element.getSymbolKind())
      {
        case 53:
          if (((SourceMethodCallExpression) element).getLhsOperand() == null)
          {
            resolved = ((SourceMethodCallExpression) element).getResolvedMethod();
          }
          break;
        case 57:
          resolved = ((SourceSimpleNameExpression) element).getResolvedObject();
          break;
        default:
          // X.this
          List operands = element.getChildren();
          if (!operands.isEmpty() && ((SourceElement) operands.get(0)).getSymbolKind() == 58)
          {
            return true;
          }
      }
      if (resolved instanceof JavaMember && !((JavaMember) resolved).isStatic() &&
          (resolved.getElementKind() == 5 || resolved.getElementKind() == 8))
      {
        SourceElement declaration = resolved.getSourceElement();
        SourceElement owner = declaration != null ?
          Util.getAncestorOfClass(SourceClass.class, declaration.getParent()) : null;
        if (owner != null && !Patch.contains(anonymousClass, declaration) &&
            Patch.contains(owner, anonymousClass))
        {
          return true;
        }
      }
    }
    return false;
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

      // The new class, written out and parsed as a class body member. It is written from
      // column 0, indented as the anonymous body is; the member's own indentation comes on
      // insertion.
      String bodyText = anonymousClass.getSourceBody().getText();
      int open = bodyText.indexOf('{');
      int close = bodyText.lastIndexOf('}');
      String body = open >= 0 && close > open ? bodyText.substring(open + 1, close) : "";
      String base = body.substring(body.lastIndexOf('\n') + 1);
      if (base.trim().length() > 0)
      {
        base = "";
      }
      String indent = "    ";                                    // NOI18N
      for (String line : body.split("\n"))
      {
        if (line.trim().length() > 0)
        {
          int length = line.length() - line.replaceAll("^\\s+", "").length();
          if (line.startsWith(base) && length > base.length())
          {
            indent = line.substring(base.length(), length);
          }
          break;
        }
      }
      StringBuilder text = new StringBuilder();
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
        text.append(indent).append("private final ").append(typeText).append(' ') // NOI18N
            .append(variableNames[i]).append(";\n");
        append(parameters, typeText + " " + variableNames[i]);
        assignments.append(indent).append(indent).append("this.").append(variableNames[i]) // NOI18N
                   .append(" = ").append(variableNames[i]).append(";\n");
        append(arguments, captured[i].getName());
      }
      if (parameters.length() > 0)
      {
        if (assignments.length() > 0)
        {
          text.append('\n');
        }
        text.append(indent).append(className).append('(').append(parameters).append(") {\n");
        if (superArguments.length() > 0)
        {
          text.append(indent).append(indent).append("super(").append(superArguments) // NOI18N
              .append(");\n");
        }
        text.append(assignments).append(indent).append("}\n");
      }
      // The anonymous body keeps its members; its braces are the new class's.
      String[] lines = body.split("\n", -1);
      for (int i = 0; i < lines.length; i++)
      {
        text.append(lines[i].startsWith(base) ? lines[i].substring(base.length()) : lines[i]);
        if (i + 1 < lines.length)
        {
          text.append('\n');
        }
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
      MessageDialog.error(Ide.getMainWindow(), e.getMessage() != null ? e.getMessage() : e.toString(),
                          StringUtils.stripMnemonic(RefactoringArb.getString(357)), null);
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
