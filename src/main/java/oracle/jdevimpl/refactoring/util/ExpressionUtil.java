package oracle.jdevimpl.refactoring.util;

import java.util.List;

import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceVariable;
import oracle.javatools.parser.java.v2.model.expression.SourceAssignmentExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceInvokeExpression;
import oracle.jdeveloper.refactoring.util.Util;

/**
 * Helpers about the place of an expression in its surrounding code.
 */
public final class ExpressionUtil
{
  private ExpressionUtil()
  {
  }

  /**
   * The type the surrounding code requires of the expression: the type of the
   * variable it initializes or is assigned to, of the parameter it is passed to, or the
   * return type of the method it is returned from.
   *
   * @param expression the expression.
   * @return the expected type, or null when the context places no known requirement
   * (e.g. an expression statement, a receiver, an operand).
   */
  public static JavaType getExpectedType(SourceExpression expression)
  {
    SourceElement element = expression;
    SourceElement parent = element.getParent();

    // Parentheses do not change what is expected.
    while (parent != null && parent.getSymbolKind() == 61)
    {
      element = parent;
      parent = parent.getParent();
    }
    if (parent == null)
    {
      return null;
    }

    switch (parent.getSymbolKind())
    {
      case 10: // field
      case 17: // local variable
        {
          SourceVariable variable = (SourceVariable) parent;
          if (variable.getInitializer() == element)
          {
            return variable.getResolvedType();
          }
          return null;
        }
      case 48: // assignment: the right side must fit the left side
        {
          SourceAssignmentExpression assignment = (SourceAssignmentExpression) parent;
          if (assignment.getSecondOperand() == element)
          {
            SourceExpression lhs = assignment.getFirstOperand();
            return lhs != null ? lhs.getResolvedType() : null;
          }
          return null;
        }
      case 51: // argument list
        {
          SourceElement invoke = parent.getParent();
          if (invoke instanceof SourceInvokeExpression &&
              ((SourceInvokeExpression) invoke).getArgumentList() == parent)
          {
            return getParameterType((SourceInvokeExpression) invoke, parent, element);
          }
          return null;
        }
      case 40: // return
        {
          SourceMethod method =
            (SourceMethod) Util.getAncestorOfClass(SourceMethod.class, parent);
          return method != null ? method.getReturnType() : null;
        }
      default:
        return null;
    }
  }

  /**
   * The declared type of the parameter the argument is passed to. For a variable-arity
   * parameter the element type is expected of the extra arguments.
   */
  private static JavaType getParameterType(SourceInvokeExpression invoke,
                                           SourceElement argumentList,
                                           SourceElement argument)
  {
    JavaMethod method = invoke.getResolvedMethod();
    if (method == null)
    {
      return null;
    }

    List arguments = argumentList.getChildren();
    int index = arguments.indexOf(argument);
    if (index < 0)
    {
      return null;
    }

    JavaType[] parameterTypes = method.getParameterTypes();
    if (parameterTypes == null || parameterTypes.length == 0)
    {
      return null;
    }

    int last = parameterTypes.length - 1;
    if (method.isVarargs() && index >= last)
    {
      JavaType varargsType = parameterTypes[last];
      // A single argument in the last place may also be the array itself.
      if (index == last && arguments.size() == parameterTypes.length)
      {
        return null;
      }
      return varargsType.isArray() ? varargsType.getComponentType() : varargsType;
    }

    return index <= last ? parameterTypes[index] : null;
  }
}
