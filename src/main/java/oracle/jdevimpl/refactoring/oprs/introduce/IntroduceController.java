package oracle.jdevimpl.refactoring.oprs.introduce;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import oracle.ide.Context;
import oracle.ide.ceditor.CodeEditor;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.model.Node;
import oracle.ide.model.Project;
import oracle.ide.view.View;
import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceMember;
import oracle.javatools.parser.java.v2.model.SourceVariable;
import oracle.javatools.parser.java.v2.model.expression.SourceAssignmentExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.java.util.SourceElementAsList;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdevimpl.refactoring.jotpatch.Patch;
import oracle.jdevimpl.refactoring.util.IdenticalElementComparator;

/**
 * Base of the Introduce Variable, Field, Constant and Parameter controllers. It finds
 * the expression (or variable) selected in the code editor, enables the action when
 * the subclass can handle it, and hands it to replaceExpression or replaceVariable.
 */
public abstract class IntroduceController implements Controller
{
  /**
   * Runs the refactoring for a selected expression.
   */
  protected abstract void replaceExpression(Context context, SourceExpression expression);

  /**
   * Runs the refactoring for a selected variable.
   */
  protected abstract void replaceVariable(Context context, SourceVariable variable);

  /**
   * Whether a selected variable enables the action; by default it does.
   */
  protected boolean isOKtoReplaceVariable()
  {
    return true;
  }

  public boolean update(IdeAction action, Context context)
  {
    action.setEnabled(handle(context, false));
    return true;
  }

  public boolean handleEvent(IdeAction action, Context context)
  {
    handle(context, true);
    return true;
  }

  private boolean handle(Context context, boolean doit)
  {
    if (context == null || context.getWorkspace() == null || context.getProject() == null)
    {
      return false;
    }
    View view = context.getView();
    if (!(view instanceof CodeEditor))
    {
      return false;
    }
    CodeEditor codeEditor = (CodeEditor) view;
    SourceElement selection = getSelectedElement(context, codeEditor);
    if (selection == null)
    {
      return false;
    }
    return whenIntroduce(context, selection, doit, codeEditor.getCaretPosition());
  }

  /**
   * Checks the selected element and, with doit, runs the refactoring on it.
   *
   * @param context the action context.
   * @param selection the selected expression or variable.
   * @param doit false to check only (update), true to run (handleEvent).
   * @param caretPosition the caret offset in the editor.
   * @return whether the action applies to the selection.
   */
  protected boolean whenIntroduce(Context context, SourceElement selection, boolean doit,
                                  int caretPosition)
  {
    if (!Util.canRefactor(selection) ||
        Util.getAncestorOfClass(SourceMember.class, selection) == null)
    {
      return false;
    }

    if (selection instanceof SourceVariable)
    {
      if (doit)
      {
        replaceVariable(context, (SourceVariable) selection);
        return true;
      }
      return isOKtoReplaceVariable();
    }

    if (selection instanceof SourceExpression)
    {
      SourceExpression expression = (SourceExpression) selection;
      if (!hasValueType(expression) || isAssignmentTarget(expression))
      {
        return false;
      }
      if (doit)
      {
        replaceExpression(context, expression);
      }
      return true;
    }
    return false;
  }

  /**
   * The expression or variable the editor's selection covers, or the one at the caret.
   */
  private static SourceElement getSelectedElement(Context context, CodeEditor codeEditor)
  {
    Project project = context.getProject();
    Node node = context.getNode();
    if (node == null)
    {
      return null;
    }
    SourceFile sourceFile = JavaManager.getJavaManager(project).getSourceFile(node.getURL());
    if (sourceFile == null)
    {
      return null;
    }

    int start;
    int end;
    if (codeEditor.hasSelectedText())
    {
      start = codeEditor.getSelectionStart();
      end = codeEditor.getSelectionEnd();
    }
    else
    {
      start = end = codeEditor.getCaretPosition();
    }

    SourceElement element = Patch.getElementAt(sourceFile, start);
    // Widen to the innermost element covering the whole selection.
    while (element != null &&
           !(element.getStartOffset() <= start && end <= element.getEndOffset()))
    {
      element = element.getParent();
    }

    for (SourceElement e = element; e != null; e = e.getParent())
    {
      int kind = e.getSymbolKind();
      if (kind == 20)
      {
        SourceElement parent = e.getParent();
        if (parent instanceof SourceVariable && (parent.getSymbolKind() == 13 ||
                                                 parent.getSymbolKind() == 17))
        {
          return parent;
        }
        continue;
      }
      if (kind == 51 || kind == 61)
      {
        // Argument lists and parentheses are not values of their own.
        continue;
      }
      if (e instanceof SourceExpression && kind >= 46 && kind <= 62)
      {
        return e;
      }
      if (kind == 2 || kind == 4 || kind == 3 || kind == 11)
      {
        return null;
      }
    }
    return null;
  }

  private static boolean hasValueType(SourceExpression expression)
  {
    JavaType type = expression.getResolvedType();
    return type != null && type.getName() != null && !"void".equals(type.getName()); // NOI18N
  }

  /**
   * The left side of an assignment is not a value.
   */
  private static boolean isAssignmentTarget(SourceExpression expression)
  {
    SourceElement parent = expression.getParent();
    while (parent != null && parent.getSymbolKind() == 61)
    {
      parent = parent.getParent();
    }
    if (parent != null && parent.getSymbolKind() == 48)
    {
      SourceExpression lhs = ((SourceAssignmentExpression) parent).getFirstOperand();
      return lhs != null && Patch.contains(lhs, expression);
    }
    return false;
  }

  /**
   * Whether the element reads a local variable or parameter, which code outside the
   * method cannot see.
   */
  public static boolean dependsOnLocal(SourceElement sourceElement)
  {
    List names = new ArrayList();
    if (sourceElement.getSymbolKind() == 57)
    {
      names.add(sourceElement);
    }
    names.addAll(SourceElementAsList.asList(sourceElement, new int[] { 57 }));
    for (int i = 0; i < names.size(); i++)
    {
      SourceExpression name = (SourceExpression) names.get(i);
      JavaHasType resolved = name.getResolvedObject();
      if (resolved != null && resolved.getElementKind() == 7)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * The occurrences of the expression that may be replaced together with it: identical
   * expressions within the same class body, in source order. The expression itself is
   * always included.
   */
  protected static SourceExpression[] getReplacableExpressions(SourceExpression expression)
  {
    SourceElement scope = expression;
    for (SourceElement item = expression.getParent();
         item != null && item.getSymbolKind() != 4; item = item.getParent())
    {
      scope = item;
    }

    SourceElement[] occurrences = IdenticalElementComparator.find(expression, scope);
    List<SourceExpression> ret = new ArrayList<SourceExpression>();
    if (occurrences != null)
    {
      for (int i = 0; i < occurrences.length; i++)
      {
        if (occurrences[i] instanceof SourceExpression && !ret.contains(occurrences[i]) &&
            !isAssignmentTarget((SourceExpression) occurrences[i]))
        {
          ret.add((SourceExpression) occurrences[i]);
        }
      }
    }
    if (!ret.contains(expression))
    {
      ret.add(expression);
    }

    SourceExpression[] array = ret.toArray(new SourceExpression[ret.size()]);
    Arrays.sort(array, new Comparator<SourceExpression>()
    {
      public int compare(SourceExpression e1, SourceExpression e2)
      {
        return e1.getStartOffset() - e2.getStartOffset();
      }
    });
    return array;
  }

  /**
   * The statement before which a declaration used by all the expressions must go: the
   * statement holding the first one, widened to an enclosing statement until its block
   * holds them all.
   */
  protected static SourceElement getInsertBeforeElement(SourceExpression[] expressions)
  {
    SourceExpression first = expressions[0];
    for (int i = 1; i < expressions.length; i++)
    {
      if (expressions[i].getStartOffset() < first.getStartOffset())
      {
        first = expressions[i];
      }
    }

    SourceElement statement = Util.getStatementLevelElement(first);
    while (statement != null)
    {
      SourceElement block = statement.getParent();
      boolean holdsAll = true;
      for (int i = 0; i < expressions.length && holdsAll; i++)
      {
        holdsAll = Patch.contains(block, expressions[i]);
      }
      if (holdsAll || block.getParent() == null)
      {
        return statement;
      }
      statement = Util.getStatementLevelElement(block);
    }
    return Util.getStatementLevelElement(first);
  }
}
