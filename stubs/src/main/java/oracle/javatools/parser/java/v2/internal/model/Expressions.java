/* Stand-in for the host IDE's Java source model: expressions. */
package oracle.javatools.parser.java.v2.internal.model;

import java.util.List;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.expr.AssignExpr;
import com.github.javaparser.ast.expr.BinaryExpr;
import com.github.javaparser.ast.expr.UnaryExpr;

import oracle.javatools.parser.java.v2.internal.symbol.expr.ListExpr;
import oracle.javatools.parser.java.v2.internal.symbol.expr.WrapperExpr;
import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceName;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.javatools.parser.java.v2.model.expression.SourceAssignmentExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceDotExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceInfixExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceInvokeExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceListExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceLiteralExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceMethodCallExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceNewClassExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceQuestionExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceSimpleNameExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceTypeExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceTypecastExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceUnaryExpression;

/**
 * The element classes of expressions (kinds 46..62). Operands are the expression children in
 * order; names and type references are children too.
 */
public final class Expressions
{
  // Operator codes (getOperatorCode()). Assignments: 6 is "=".
  static final int OP_PLUS = 1, OP_PLUS_ASSIGN = 2, OP_AND = 3, OP_ASSIGN = 6, OP_BIT_AND = 7,
    OP_BIT_AND_ASSIGN = 8, OP_COMPLEMENT = 9, OP_BIT_OR = 10, OP_BIT_OR_ASSIGN = 11, OP_XOR = 12,
    OP_XOR_ASSIGN = 13, OP_DIVIDE = 17, OP_DIVIDE_ASSIGN = 18, OP_EQUALS = 20, OP_GREATER = 21,
    OP_GREATER_EQUALS = 22, OP_INSTANCEOF = 23, OP_LESS = 24, OP_LESS_EQUALS = 25,
    OP_LEFT_SHIFT = 28, OP_LEFT_SHIFT_ASSIGN = 29, OP_UNSIGNED_RIGHT_SHIFT_ASSIGN = 32,
    OP_REMAINDER = 33, OP_REMAINDER_ASSIGN = 34, OP_MULTIPLY = 35, OP_MULTIPLY_ASSIGN = 36,
    OP_NOT_EQUALS = 39, OP_NOT = 40, OP_OR = 43, OP_PRE_INCREMENT = 45, OP_PRE_DECREMENT = 46,
    OP_POST_INCREMENT = 47, OP_POST_DECREMENT = 48, OP_RIGHT_SHIFT = 51,
    OP_RIGHT_SHIFT_ASSIGN = 52, OP_UNARY_PLUS = 54, OP_UNARY_MINUS = 55, OP_MINUS = 56,
    OP_MINUS_ASSIGN = 57, OP_UNSIGNED_RIGHT_SHIFT = 58;

  private Expressions()
  {
  }

  /** The operator code of a JavaParser assignment, binary or unary operator; 0 for none. */
  static int operatorCode(Node node)
  {
    if (node instanceof AssignExpr)
    {
      switch (((AssignExpr)node).getOperator())
      {
        case ASSIGN: return OP_ASSIGN;
        case PLUS: return OP_PLUS_ASSIGN;
        case MINUS: return OP_MINUS_ASSIGN;
        case MULTIPLY: return OP_MULTIPLY_ASSIGN;
        case DIVIDE: return OP_DIVIDE_ASSIGN;
        case BINARY_AND: return OP_BIT_AND_ASSIGN;
        case BINARY_OR: return OP_BIT_OR_ASSIGN;
        case XOR: return OP_XOR_ASSIGN;
        case REMAINDER: return OP_REMAINDER_ASSIGN;
        case LEFT_SHIFT: return OP_LEFT_SHIFT_ASSIGN;
        case SIGNED_RIGHT_SHIFT: return OP_RIGHT_SHIFT_ASSIGN;
        case UNSIGNED_RIGHT_SHIFT: return OP_UNSIGNED_RIGHT_SHIFT_ASSIGN;
        default: return 0;
      }
    }
    if (node instanceof BinaryExpr)
    {
      switch (((BinaryExpr)node).getOperator())
      {
        case OR: return OP_OR;
        case AND: return OP_AND;
        case BINARY_OR: return OP_BIT_OR;
        case BINARY_AND: return OP_BIT_AND;
        case XOR: return OP_XOR;
        case EQUALS: return OP_EQUALS;
        case NOT_EQUALS: return OP_NOT_EQUALS;
        case LESS: return OP_LESS;
        case GREATER: return OP_GREATER;
        case LESS_EQUALS: return OP_LESS_EQUALS;
        case GREATER_EQUALS: return OP_GREATER_EQUALS;
        case LEFT_SHIFT: return OP_LEFT_SHIFT;
        case SIGNED_RIGHT_SHIFT: return OP_RIGHT_SHIFT;
        case UNSIGNED_RIGHT_SHIFT: return OP_UNSIGNED_RIGHT_SHIFT;
        case PLUS: return OP_PLUS;
        case MINUS: return OP_MINUS;
        case MULTIPLY: return OP_MULTIPLY;
        case DIVIDE: return OP_DIVIDE;
        case REMAINDER: return OP_REMAINDER;
        default: return 0;
      }
    }
    if (node instanceof UnaryExpr)
    {
      switch (((UnaryExpr)node).getOperator())
      {
        case PLUS: return OP_UNARY_PLUS;
        case MINUS: return OP_UNARY_MINUS;
        case PREFIX_INCREMENT: return OP_PRE_INCREMENT;
        case PREFIX_DECREMENT: return OP_PRE_DECREMENT;
        case LOGICAL_COMPLEMENT: return OP_NOT;
        case BITWISE_COMPLEMENT: return OP_COMPLEMENT;
        case POSTFIX_INCREMENT: return OP_POST_INCREMENT;
        case POSTFIX_DECREMENT: return OP_POST_DECREMENT;
        default: return 0;
      }
    }
    if (node instanceof com.github.javaparser.ast.expr.InstanceOfExpr)
      return OP_INSTANCEOF;
    return 0;
  }

  /** The base of expressions: operands are the expression children. */
  public static class ExprImpl extends ElementImpl implements SourceExpression
  {
    private int _operatorCode;

    public ExprImpl(int kind, Node node)
    {
      super(kind, node);
      _operatorCode = operatorCode(node);
    }

    public int getOperatorCode()
    {
      return _operatorCode;
    }

    void setOperatorCode(int operatorCode)
    {
      _operatorCode = operatorCode;
    }

    SourceExpression operand(int index)
    {
      List<SourceExpression> operands = children(SourceExpression.class);
      return index >= 0 && index < operands.size() ? operands.get(index) : null;
    }

    public SourceExpression getFirstOperand()
    {
      return operand(0);
    }

    public SourceExpression getSecondOperand()
    {
      return operand(1);
    }

    public SourceExpression getThirdOperand()
    {
      return operand(2);
    }

    public int getOperandCount()
    {
      return children(SourceExpression.class).size();
    }

    public String getName()
    {
      SourceName name = getNameElement();
      return name == null ? "" : name.getName();
    }

    public SourceName getNameElement()
    {
      return child(Decls.NameImpl.class);
    }

    public void setName(String name)
    {
      Writer.setName(this, name);
    }

    public JavaType getResolvedType()
    {
      return Resolver.getResolvedType(this);
    }

    public JavaHasType getResolvedObject()
    {
      return Resolver.getResolvedObject(this);
    }
  }

  /** Lambdas, method references, switch expressions, patterns (kind 46). */
  public static class OtherImpl extends ExprImpl
  {
    public OtherImpl(Node node)
    {
      super(Kinds.OTHER_EXPRESSION, node);
    }
  }

  /** a[i] (kind 47). */
  public static class ArrayAccessImpl extends ExprImpl
  {
    public ArrayAccessImpl(Node node)
    {
      super(Kinds.ARRAY_ACCESS, node);
    }
  }

  /** An assignment (kind 48): target, value. */
  public static class AssignmentImpl extends ExprImpl implements SourceAssignmentExpression
  {
    public AssignmentImpl(Node node)
    {
      super(Kinds.ASSIGNMENT, node);
    }
  }

  /** lhs.name (kind 49): the qualifier, then the name. */
  public static class DotImpl extends ExprImpl implements SourceDotExpression
  {
    public DotImpl(Node node)
    {
      super(Kinds.DOT, node);
    }

    public SourceExpression getLhsOperand()
    {
      return getFirstOperand();
    }
  }

  /** A binary operation or instanceof (kind 50). */
  public static class InfixImpl extends ExprImpl implements SourceInfixExpression
  {
    public InfixImpl(Node node)
    {
      super(Kinds.INFIX, node);
    }
  }

  /** A list (kind 51): arguments with their parentheses, or a for loop's init or update list. */
  public static class ListImpl extends ExprImpl implements ListExpr
  {
    /** Whether this is a for loop's init list (not its update list). */
    boolean isInit;

    public ListImpl(Node node)
    {
      super(Kinds.LIST, node);
    }
  }

  /** A literal (kind 52). */
  public static class LiteralImpl extends ExprImpl implements SourceLiteralExpression
  {
    public LiteralImpl(Node node)
    {
      super(Kinds.LITERAL, node);
    }
  }

  /** A method or constructor call or class creation: qualifier, ..., argument list. */
  public abstract static class InvokeImpl extends ExprImpl implements SourceInvokeExpression
  {
    protected InvokeImpl(int kind, Node node)
    {
      super(kind, node);
    }

    public SourceListExpression getArgumentList()
    {
      return child(ListImpl.class);
    }

    public int getArgumentCount()
    {
      ListImpl list = child(ListImpl.class);
      return list == null ? 0 : list.getOperandCount();
    }

    public SourceExpression getArgumentAt(int index)
    {
      ListImpl list = child(ListImpl.class);
      return list == null ? null : list.operand(index);
    }

    /** The qualifier: the expression child before the name or type, or null. */
    public SourceExpression getLhsOperand()
    {
      for (ElementImpl child : getChildImpls())
      {
        if (child instanceof ListImpl || child instanceof Decls.NameImpl || child instanceof Decls.TypeRefImpl)
          return null;
        if (child instanceof SourceExpression)
          return (SourceExpression)child;
      }
      return null;
    }

    public void setLhsOperand(SourceExpression lhs)
    {
      Writer.setLhsOperand(this, lhs);
    }

    public JavaMethod getResolvedMethod()
    {
      return Resolver.getResolvedMethod(this);
    }
  }

  /**
   * A method call (kind 53): qualifier, name, argument list. this(..) and super(..) are calls
   * named "this" and "super".
   */
  public static class MethodCallImpl extends InvokeImpl implements SourceMethodCallExpression
  {
    public MethodCallImpl(Node node)
    {
      super(Kinds.METHOD_CALL, node);
    }

    public JavaHasType getResolvedLhs()
    {
      return Resolver.getResolvedLhs(this);
    }
  }

  /** new T[n] or new T[] { ... } (kind 54): type, dimensions, initializer. */
  public static class NewArrayImpl extends ExprImpl
  {
    public NewArrayImpl(Node node)
    {
      super(Kinds.NEW_ARRAY, node);
    }
  }

  /** new C(..) (kind 55): qualifier, type (27), argument list, anonymous class (3). */
  public static class NewClassImpl extends InvokeImpl implements SourceNewClassExpression
  {
    public NewClassImpl(Node node)
    {
      super(Kinds.NEW_CLASS, node);
    }

    public SourceTypeReference getSourceType()
    {
      return child(Decls.TypeRefImpl.class);
    }

    public SourceName getNameElement()
    {
      Decls.TypeRefImpl type = child(Decls.TypeRefImpl.class);
      return type == null ? null : type.getNameElement();
    }
  }

  /** a ? b : c (kind 56). */
  public static class QuestionImpl extends ExprImpl implements SourceQuestionExpression
  {
    public QuestionImpl(Node node)
    {
      super(Kinds.QUESTION, node);
    }
  }

  /** A simple name, or a bare this or super (kind 57). */
  public static class SimpleNameImpl extends ExprImpl implements SourceSimpleNameExpression
  {
    public SimpleNameImpl(Node node)
    {
      super(Kinds.SIMPLE_NAME, node);
    }
  }

  /** A type used as an expression (kind 58): its type reference. */
  public static class TypeExprImpl extends ExprImpl implements SourceTypeExpression
  {
    public TypeExprImpl(Node node)
    {
      super(Kinds.TYPE_EXPRESSION, node);
    }

    public SourceTypeReference getSourceType()
    {
      return child(Decls.TypeRefImpl.class);
    }
  }

  /** (T) e (kind 59): type, operand. */
  public static class TypecastImpl extends ExprImpl implements SourceTypecastExpression
  {
    public TypecastImpl(Node node)
    {
      super(Kinds.TYPECAST, node);
    }

    public SourceTypeReference getSourceType()
    {
      return child(Decls.TypeRefImpl.class);
    }
  }

  /** A unary operation (kind 60); also X.this and X.super, whose operand is the type X (58). */
  public static class UnaryImpl extends ExprImpl implements SourceUnaryExpression
  {
    public UnaryImpl(Node node)
    {
      super(Kinds.UNARY, node);
    }
  }

  /** A parenthesized expression (kind 61), also around the control expression of a statement. */
  public static class WrapperImpl extends ExprImpl implements WrapperExpr
  {
    public WrapperImpl(Node node)
    {
      super(Kinds.WRAPPER, node);
    }
  }

  /** { a, b } (kind 62). */
  public static class ArrayInitializerImpl extends ExprImpl
  {
    public ArrayInitializerImpl(Node node)
    {
      super(Kinds.ARRAY_INITIALIZER, node);
    }
  }
}
