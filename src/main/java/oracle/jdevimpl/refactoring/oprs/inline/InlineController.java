package oracle.jdevimpl.refactoring.oprs.inline;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import oracle.ide.Context;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.SourceBlock;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceLocalVariable;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceVariable;
import oracle.javatools.parser.java.v2.model.SourceVariableDeclaration;
import oracle.javatools.parser.java.v2.model.expression.SourceAssignmentExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceInvokeExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceSimpleNameExpression;
import oracle.jdeveloper.java.util.SourceElementAsList;
import oracle.jdeveloper.refactoring.util.RefactoringCommandSupport;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.ElementAt;
import oracle.jdevimpl.refactoring.jotpatch.Patch;
import oracle.jdevimpl.refactoring.util.FindMemberUsages;
import oracle.bali.share.nls.StringUtils;

/**
 * Inline for a local variable or a method.
 * <p>
 * A local variable that is initialized and never assigned afterwards: every read of it takes
 * its initializer, and the declaration goes. A method whose body is a single return or
 * expression statement: every call of it in the project takes that expression, with the
 * arguments in place of the parameters, and the declaration goes. Values are put in
 * parentheses where the operators around them bind tighter.
 */
public class InlineController implements Controller
{
  public boolean update(IdeAction action, Context context)
  {
    action.setEnabled(getElement(context) != null);
    return true;
  }

  public boolean handleEvent(IdeAction action, Context context)
  {
    SourceElement element = getElement(context);
    if (element instanceof SourceLocalVariable)
    {
      inlineVariable(context, (SourceLocalVariable) element);
    }
    else if (element instanceof SourceMethod)
    {
      inlineMethod(context, (SourceMethod) element);
    }
    return true;
  }

  /**
   * The local variable or the source method at the caret, or null.
   */
  private static SourceElement getElement(Context context)
  {
    if (context == null || context.getWorkspace() == null || context.getProject() == null)
    {
      return null;
    }
    ElementAt elementAt = ElementAt.findElementAt(context);
    if (elementAt == null)
    {
      return null;
    }
    SourceElement element = elementAt.getSourceElement();
    if (elementAt.getElementType() == 5 && element instanceof SourceLocalVariable &&
        element.getSymbolKind() == 17 && Util.canRefactor(element))
    {
      return element;
    }
    if (elementAt.getElementType() == 3 && element instanceof SourceMethod &&
        ((SourceMethod) element).getBlock() != null && Util.canRefactor(element))
    {
      return element;
    }
    return null;
  }

  private static void refuse(int messageKey, String name)
  {
    Util.showRefactoringErrorMessage(StringUtils.stripMnemonic(RefactoringArb.getString(175)),
      MessageFormat.format(RefactoringArb.getString(messageKey), new Object[] { name }));
  }

  /**
   * Collects the uses of the variable in its block.
   *
   * @return false when one of them writes the variable.
   */
  private static boolean findReads(SourceLocalVariable variable,
                                   List<SourceSimpleNameExpression> reads)
  {
    SourceElement scope = variable.getOwningBlock();
    if (scope == null)
    {
      return false;
    }
    for (SourceSimpleNameExpression name : namesOf(scope, variable))
    {
      if (isWritten(name))
      {
        return false;
      }
      reads.add(name);
    }
    return true;
  }

  /**
   * The simple names under scope that refer to the variable.
   */
  private static List<SourceSimpleNameExpression> namesOf(SourceElement scope,
                                                          SourceElement variable)
  {
    List<SourceSimpleNameExpression> found = new ArrayList<SourceSimpleNameExpression>();
    List names = SourceElementAsList.asList(scope, new int[] { 57 });
    for (int i = 0; i < names.size(); i++)
    {
      SourceSimpleNameExpression name = (SourceSimpleNameExpression) names.get(i);
      JavaHasType resolved = name.getResolvedObject();
      if (resolved != null &&
          (variable.equals(resolved) || variable.equals(resolved.getSourceElement())))
      {
        found.add(name);
      }
    }
    return found;
  }

  /**
   * The target of an assignment, or the operand of ++ / --.
   */
  private static boolean isWritten(SourceExpression expression)
  {
    SourceElement element = expression;
    SourceElement parent = element.getParent();
    while (parent != null && parent.getSymbolKind() == 61)
    {
      element = parent;
      parent = parent.getParent();
    }
    if (parent == null)
    {
      return false;
    }
    if (parent.getSymbolKind() == 48)
    {
      SourceExpression lhs = ((SourceAssignmentExpression) parent).getFirstOperand();
      return lhs != null && Patch.contains(lhs, expression);
    }
    if (parent.getSymbolKind() == 60)
    {
      int operator = ((SourceExpression) parent).getOperatorCode();
      return operator >= 45 && operator <= 48;
    }
    return false;
  }

  private static void inlineVariable(Context context, SourceLocalVariable variable)
  {
    List<SourceSimpleNameExpression> reads = new ArrayList<SourceSimpleNameExpression>();
    if (variable.getInitializer() == null)
    {
      // The variable has no initializer.
      refuse(383, variable.getName());
      return;
    }
    if (!findReads(variable, reads))
    {
      // The variable is assigned after its declaration.
      refuse(384, variable.getName());
      return;
    }
    RefactoringCommandSupport commandSupport = new RefactoringCommandSupport();
    try
    {
      commandSupport.beginTransaction(variable.getOwningSourceFile());
      SourceExpression initializer = variable.getInitializer();
      String initializerText = initializer.getText();
      for (SourceSimpleNameExpression read : reads)
      {
        String text = needsParentheses(initializer, read) ? "(" + initializerText + ")"
                                                          : initializerText;
        read.replaceSelf(variable.getOwningSourceFile().getFactory().createExpressionFromText(text));
      }

      // The whole declaration goes when it declares only this variable.
      SourceVariableDeclaration declaration = variable.getOwningDeclaration();
      if (declaration != null && declaration.getVariables().size() == 1)
      {
        declaration.removeSelf();
      }
      else
      {
        variable.removeSelf();
      }
      commandSupport.commit(context, StringUtils.stripMnemonic(RefactoringArb.getString(175)));
    }
    catch (Exception e)
    {
      e.printStackTrace();
      commandSupport.abort();
    }
  }

  /**
   * The expression of the method's body when it is a single return or expression statement.
   */
  private static SourceExpression getBodyExpression(SourceMethod method)
  {
    SourceBlock block = method.getBlock();
    List statements = block.getChildren();
    if (statements.size() != 1)
    {
      return null;
    }
    SourceElement statement = (SourceElement) statements.get(0);
    if (statement.getSymbolKind() != 40 && statement.getSymbolKind() != 36)
    {
      return null;
    }
    List children = statement.getChildren();
    for (int i = 0; i < children.size(); i++)
    {
      SourceElement child = (SourceElement) children.get(i);
      if (child instanceof SourceExpression)
      {
        return (SourceExpression) child;
      }
    }
    return null;
  }

  /**
   * True when the expression uses the instance: this, super, or an unqualified instance
   * member.
   */
  private static boolean usesInstance(SourceExpression expression)
  {
    List list = SourceElementAsList.asList(expression, new int[] { 53, 57 });
    list.add(0, expression);
    for (int i = 0; i < list.size(); i++)
    {
      SourceElement element = (SourceElement) list.get(i);
      if (element.getSymbolKind() == 53)
      {
        SourceInvokeExpression call = (SourceInvokeExpression) element;
        JavaMethod resolved = call.getResolvedMethod();
        if (call.getLhsOperand() == null && (resolved == null || !resolved.isStatic()))
        {
          return true;
        }
      }
      else if (element.getSymbolKind() == 57)
      {
        String text = element.getText();
        JavaHasType resolved = ((SourceExpression) element).getResolvedObject();
        if ("this".equals(text) || "super".equals(text) ||
            (resolved != null && resolved.getElementKind() == 5 &&
             !((oracle.javatools.parser.java.v2.model.JavaField) resolved).isStatic()))
        {
          return true;
        }
      }
    }
    return false;
  }

  private static void inlineMethod(Context context, SourceMethod method)
  {
    SourceExpression body = getBodyExpression(method);
    if (body == null || method.isAbstract())
    {
      // The body is not a single return or expression statement.
      refuse(385, method.getName());
      return;
    }
    List declarations = new ArrayList();
    List calls = new ArrayList();
    new FindMemberUsages(method).findMemberUsages(context.getProject(),
      new FindMemberUsages.FillListsUsageListener(declarations, calls, null));
    declarations.remove(method);
    boolean usesInstance = usesInstance(body);
    for (int i = 0; i < calls.size(); i++)
    {
      SourceInvokeExpression call = (SourceInvokeExpression) calls.get(i);
      SourceExpression lhs = call.getLhsOperand();
      if (Patch.contains(method, call) || call.getSymbolKind() != 53 ||
          (usesInstance && lhs != null && !"this".equals(lhs.getText())))
      {
        // A recursive call, a constructor call, or a call on another instance of a body that
        // uses its own.
        refuse(386, method.getName());
        return;
      }
    }
    if (!declarations.isEmpty())
    {
      // The method is overridden.
      refuse(386, method.getName());
      return;
    }

    // Nested calls first, so an enclosing call takes the inlined text of its arguments.
    Collections.sort(calls, new Comparator<SourceElement>()
    {
      public int compare(SourceElement a, SourceElement b)
      {
        return Patch.getDepth(b) - Patch.getDepth(a);
      }
    });

    List<SourceVariable> parameters = method.getSourceParameters();
    RefactoringCommandSupport commandSupport = new RefactoringCommandSupport();
    try
    {
      for (int i = 0; i < calls.size(); i++)
      {
        SourceInvokeExpression call = (SourceInvokeExpression) calls.get(i);
        commandSupport.beginTransaction(call.getOwningSourceFile());
        String text = substitute(body, parameters, call);
        if (needsParentheses(body, call))
        {
          text = "(" + text + ")";
        }
        call.replaceSelf(call.getOwningSourceFile().getFactory().createExpressionFromText(text));
      }
      commandSupport.beginTransaction(method.getOwningSourceFile());
      method.removeSelf();
      commandSupport.commit(context, StringUtils.stripMnemonic(RefactoringArb.getString(175)));
    }
    catch (Exception e)
    {
      e.printStackTrace();
      commandSupport.abort();
    }
  }

  /**
   * The text of the body expression with each use of a parameter replaced by the call's
   * argument.
   */
  private static String substitute(SourceExpression body, List<SourceVariable> parameters,
                                   SourceInvokeExpression call)
  {
    String bodyText = body.getText();
    int bodyStart = body.getStartOffset();
    List<SourceSimpleNameExpression> uses = new ArrayList<SourceSimpleNameExpression>();
    List<SourceExpression> values = new ArrayList<SourceExpression>();
    for (int p = 0; p < parameters.size() && p < call.getArgumentCount(); p++)
    {
      for (SourceSimpleNameExpression use : namesOf(body, parameters.get(p)))
      {
        uses.add(use);
        values.add(call.getArgumentAt(p));
      }
    }
    // Replaced from the end of the text backwards, so earlier offsets stay valid.
    StringBuilder text = new StringBuilder(bodyText);
    while (!uses.isEmpty())
    {
      int last = 0;
      for (int i = 1; i < uses.size(); i++)
      {
        if (uses.get(i).getStartOffset() > uses.get(last).getStartOffset())
        {
          last = i;
        }
      }
      SourceSimpleNameExpression use = uses.remove(last);
      SourceExpression value = values.remove(last);
      String valueText = needsParentheses(value, use) ? "(" + value.getText() + ")"
                                                      : value.getText();
      text.replace(use.getStartOffset() - bodyStart, use.getEndOffset() - bodyStart, valueText);
    }
    return text.toString();
  }

  /**
   * True when value, put in the place of use, needs parentheses to keep together.
   */
  private static boolean needsParentheses(SourceExpression value, SourceElement use)
  {
    SourceElement parent = use.getParent();
    int valuePrecedence = precedence(value);
    if (parent == null || valuePrecedence == PRIMARY)
    {
      return false;
    }
    boolean first = parent.getChildren().indexOf(use) == 0;
    switch (parent.getSymbolKind())
    {
      case 47: // array access: only the array needs them
        return first;
      case 49: // a.b and a.m(): the qualifier
      case 53:
        return true;
      case 50:
        {
          int parentPrecedence = precedence((SourceExpression) parent);
          return valuePrecedence < parentPrecedence ||
                 (valuePrecedence == parentPrecedence && !first);
        }
      case 56: // ?:
        return valuePrecedence <= 2;
      case 59: // cast
      case 60: // unary
        return valuePrecedence < 13;
      default:
        return false;
    }
  }

  private static final int PRIMARY = 15;

  /**
   * Binding strength of an expression: higher binds tighter.
   */
  private static int precedence(SourceExpression expression)
  {
    switch (expression.getSymbolKind())
    {
      case 46: // lambda, method reference, switch expression
        return 0;
      case 48:
        return 1;
      case 56:
        return 2;
      case 59:
      case 60:
        return 13;
      case 50:
        switch (expression.getOperatorCode())
        {
          case 43: return 3;               // ||
          case 3: return 4;                // &&
          case 10: return 5;               // |
          case 12: return 6;               // ^
          case 7: return 7;                // &
          case 20: case 39: return 8;      // == !=
          case 21: case 22: case 23: case 24: case 25: return 9; // relational, instanceof
          case 28: case 51: case 58: return 10;                  // shifts
          case 1: case 56: return 11;      // + -
          default: return 12;              // * / %
        }
      default:
        return PRIMARY;
    }
  }
}
