package oracle.jdevimpl.refactoring.oprs.inline;

import java.util.ArrayList;
import java.util.List;

import oracle.ide.Context;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.javatools.parser.java.v2.SourceFactory;
import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceLocalVariable;
import oracle.javatools.parser.java.v2.model.SourceVariableDeclaration;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceSimpleNameExpression;
import oracle.jdeveloper.java.util.SourceElementAsList;
import oracle.jdeveloper.refactoring.util.RefactoringCommandSupport;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.ElementAt;
import oracle.jdevimpl.refactoring.jotpatch.Patch;
import oracle.bali.share.nls.StringUtils;

/**
 * Inline for a local variable: every read of the variable is replaced by its
 * initializer (in parentheses), and the declaration is removed. Only a variable that is
 * initialized and never assigned afterwards can be inlined.
 */
public class InlineController implements Controller
{
  public boolean update(IdeAction action, Context context)
  {
    action.setEnabled(getInlinableVariable(context) != null);
    return true;
  }

  public boolean handleEvent(IdeAction action, Context context)
  {
    SourceLocalVariable variable = getInlinableVariable(context);
    if (variable != null)
    {
      inlineVariable(context, variable);
    }
    return true;
  }

  /**
   * The local variable at the caret, if it can be inlined.
   */
  private static SourceLocalVariable getInlinableVariable(Context context)
  {
    if (context == null || context.getWorkspace() == null || context.getProject() == null)
    {
      return null;
    }
    ElementAt elementAt = ElementAt.findElementAt(context);
    if (elementAt == null || elementAt.getElementType() != 5 ||
        !(elementAt.getSourceElement() instanceof SourceLocalVariable))
    {
      return null;
    }
    SourceLocalVariable variable = (SourceLocalVariable) elementAt.getSourceElement();
    if (variable.getSymbolKind() != 17 || variable.getInitializer() == null ||
        !Util.canRefactor(variable))
    {
      return null;
    }
    List<SourceSimpleNameExpression> reads = new ArrayList<SourceSimpleNameExpression>();
    return findReads(variable, reads) ? variable : null;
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
    List names = SourceElementAsList.asList(scope, new int[] { 57 });
    for (int i = 0; i < names.size(); i++)
    {
      SourceSimpleNameExpression name = (SourceSimpleNameExpression) names.get(i);
      JavaHasType resolved = name.getResolvedObject();
      if (resolved == null ||
          !(variable.equals(resolved) || variable.equals(resolved.getSourceElement())))
      {
        continue;
      }
      if (isWritten(name))
      {
        return false;
      }
      reads.add(name);
    }
    return true;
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
      SourceExpression lhs =
        ((oracle.javatools.parser.java.v2.model.expression.SourceAssignmentExpression) parent)
          .getFirstOperand();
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
    if (!findReads(variable, reads))
    {
      return;
    }
    SourceFile sourceFile = variable.getOwningSourceFile();
    RefactoringCommandSupport commandSupport = new RefactoringCommandSupport();
    try
    {
      commandSupport.beginTransaction(sourceFile);
      SourceFactory factory = sourceFile.getFactory();
      String initializerText = variable.getInitializer().getText();
      for (SourceSimpleNameExpression read : reads)
      {
        // Parentheses keep the value together whatever the operators around it.
        read.replaceSelf(factory.createExpressionFromText("(" + initializerText + ")"));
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
}
