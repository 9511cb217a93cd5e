/* Stand-in for the host IDE's Java source model: statements and their clauses. */
package oracle.javatools.parser.java.v2.internal.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.stmt.ForEachStmt;

import oracle.javatools.parser.java.v2.internal.symbol.expr.WrapperExpr;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceLocalVariableDeclaration;
import oracle.javatools.parser.java.v2.model.SourceName;
import oracle.javatools.parser.java.v2.model.SourceVariable;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.statement.SourceBlockStatement;
import oracle.javatools.parser.java.v2.model.statement.SourceBreakStatement;
import oracle.javatools.parser.java.v2.model.statement.SourceCatchClause;
import oracle.javatools.parser.java.v2.model.statement.SourceContinueStatement;
import oracle.javatools.parser.java.v2.model.statement.SourceDoStatement;
import oracle.javatools.parser.java.v2.model.statement.SourceElseClause;
import oracle.javatools.parser.java.v2.model.statement.SourceExpressionStatement;
import oracle.javatools.parser.java.v2.model.statement.SourceFinallyClause;
import oracle.javatools.parser.java.v2.model.statement.SourceForStatement;
import oracle.javatools.parser.java.v2.model.statement.SourceIfStatement;
import oracle.javatools.parser.java.v2.model.statement.SourceReturnStatement;
import oracle.javatools.parser.java.v2.model.statement.SourceSimpleStatement;
import oracle.javatools.parser.java.v2.model.statement.SourceStatement;
import oracle.javatools.parser.java.v2.model.statement.SourceStatementLabel;
import oracle.javatools.parser.java.v2.model.statement.SourceSwitchLabel;
import oracle.javatools.parser.java.v2.model.statement.SourceSwitchStatement;
import oracle.javatools.parser.java.v2.model.statement.SourceThrowStatement;
import oracle.javatools.parser.java.v2.model.statement.SourceTryStatement;
import oracle.javatools.parser.java.v2.model.statement.SourceWhileStatement;

/**
 * The element classes of statements. A statement's body is a statement child (a braced body is
 * a block statement, 29, holding a block, 2); the parenthesized control expression of do, if,
 * switch, synchronized and while is a wrapper (61) child.
 */
public final class Statements
{
  private Statements()
  {
  }

  /** The base of statements, with the accessors the kinds share. */
  public static class StatementImpl extends ElementImpl implements SourceStatement
  {
    public StatementImpl(int kind, Node node)
    {
      super(kind, node);
    }

    /** The parenthesized control expression (61), or null. */
    public SourceExpression getControlExpression()
    {
      return child(WrapperExpr.class);
    }

    /** The first statement child: the body. */
    public SourceStatement getPrimaryClause()
    {
      return child(SourceStatement.class);
    }

    /** The first expression child, or null. */
    public SourceExpression getExpression()
    {
      return child(SourceExpression.class);
    }
  }

  /** Statements without parts of their own beyond children: assert, empty, yield, local class. */
  public static class OtherImpl extends StatementImpl implements SourceSimpleStatement
  {
    public OtherImpl(int kind, Node node)
    {
      super(kind, node);
    }
  }

  /** { ... } as a statement (kind 29): holds the block (2). */
  public static class BlockStatementImpl extends StatementImpl implements SourceBlockStatement
  {
    public BlockStatementImpl(Node node)
    {
      super(Kinds.BLOCK_STATEMENT, node);
    }
  }

  /** break (kind 30). */
  public static class BreakImpl extends StatementImpl implements SourceBreakStatement
  {
    public BreakImpl(Node node)
    {
      super(Kinds.BREAK_STATEMENT, node);
    }
  }

  /** continue (kind 32). */
  public static class ContinueImpl extends StatementImpl implements SourceContinueStatement
  {
    public ContinueImpl(Node node)
    {
      super(Kinds.CONTINUE_STATEMENT, node);
    }
  }

  /** do body while (cond); (kind 33). */
  public static class DoImpl extends StatementImpl implements SourceDoStatement
  {
    public DoImpl(Node node)
    {
      super(Kinds.DO_STATEMENT, node);
    }
  }

  /** An expression statement (kind 36); this(..) and super(..) calls too. */
  public static class ExpressionStatementImpl extends StatementImpl implements SourceExpressionStatement
  {
    public ExpressionStatementImpl(Node node)
    {
      super(Kinds.EXPRESSION_STATEMENT, node);
    }
  }

  /**
   * for (kind 38). A classic for holds an init list (51) or a declaration (18), the condition, an
   * update list (51) and the body; a for-each holds the declaration (18), the collection and the
   * body.
   */
  public static class ForImpl extends StatementImpl implements SourceForStatement
  {
    public ForImpl(Node node)
    {
      super(Kinds.FOR_STATEMENT, node);
    }

    /** 0 for with expression initializations, 1 for with a variable declaration, 2 for-each. */
    public int getForType()
    {
      if (getNode() instanceof ForEachStmt)
        return 2;
      return child(SourceLocalVariableDeclaration.class) != null ? 1 : 0;
    }

    private List<Expressions.ListImpl> lists()
    {
      return children(Expressions.ListImpl.class);
    }

    /** The init list's expressions (empty when there are none or a declaration). */
    public Collection getForInitializations()
    {
      Expressions.ListImpl list = initList();
      return list == null ? new ArrayList<SourceElement>() : list.children(SourceExpression.class);
    }

    private Expressions.ListImpl initList()
    {
      for (Expressions.ListImpl list : lists())
      {
        if (list.isInit)
          return list;
      }
      return null;
    }

    public SourceLocalVariableDeclaration getForVariableDeclaration()
    {
      return child(SourceLocalVariableDeclaration.class);
    }

    /** The condition: the expression child that is no list; null when there is none. */
    public SourceExpression getForConditional()
    {
      if (getForType() == 2)
        return null;
      for (ElementImpl child : getChildImpls())
      {
        if (child instanceof SourceExpression && !(child instanceof Expressions.ListImpl))
          return (SourceExpression)child;
      }
      return null;
    }

    public SourceExpression getForCollection()
    {
      if (getForType() != 2)
        return null;
      return child(SourceExpression.class);
    }

    public Collection getForUpdates()
    {
      for (Expressions.ListImpl list : lists())
      {
        if (!list.isInit)
          return list.children(SourceExpression.class);
      }
      return new ArrayList<SourceElement>();
    }
  }

  /** if (cond) stmt [else stmt] (kind 39); the else part is an else clause (34). */
  public static class IfImpl extends StatementImpl implements SourceIfStatement
  {
    public IfImpl(Node node)
    {
      super(Kinds.IF_STATEMENT, node);
    }

    public SourceElseClause getElseClause()
    {
      return child(ElseImpl.class);
    }

    /** The else clause, or null. */
    public SourceElement getEndClause()
    {
      return child(ElseImpl.class);
    }
  }

  /** else stmt (kind 34). */
  public static class ElseImpl extends ElementImpl implements SourceElseClause
  {
    public ElseImpl(Node node)
    {
      super(Kinds.ELSE_CLAUSE, node);
    }

    public SourceIfStatement getOwningIf()
    {
      return getParentImpl() instanceof SourceIfStatement ? (SourceIfStatement)getParentImpl() : null;
    }

    public SourceStatement getPrimaryClause()
    {
      return child(SourceStatement.class);
    }
  }

  /** return [expr]; (kind 40). */
  public static class ReturnImpl extends StatementImpl implements SourceReturnStatement
  {
    public ReturnImpl(Node node)
    {
      super(Kinds.RETURN_STATEMENT, node);
    }
  }

  /** throw expr; (kind 43). */
  public static class ThrowImpl extends StatementImpl implements SourceThrowStatement
  {
    public ThrowImpl(Node node)
    {
      super(Kinds.THROW_STATEMENT, node);
    }
  }

  /**
   * switch (kind 41): the control expression (61), then a block statement (29) whose block (2)
   * holds the labels (23) and statements in order.
   */
  public static class SwitchImpl extends StatementImpl implements SourceSwitchStatement
  {
    public SwitchImpl(Node node)
    {
      super(Kinds.SWITCH_STATEMENT, node);
    }
  }

  /** case e: / default: (kind 23); the expressions are its children. */
  public static class SwitchLabelImpl extends ElementImpl implements SourceSwitchLabel
  {
    public SwitchLabelImpl(Node node)
    {
      super(Kinds.SWITCH_LABEL, node);
    }

    public SourceExpression getExpression()
    {
      return child(SourceExpression.class);
    }

    public SourceSwitchStatement getOwningSwitch()
    {
      return Decls.ancestor(this, SwitchImpl.class);
    }
  }

  /** synchronized (lock) block (kind 42). */
  public static class SynchronizedImpl extends StatementImpl
  {
    public SynchronizedImpl(Node node)
    {
      super(Kinds.SYNCHRONIZED_STATEMENT, node);
    }
  }

  /** try (kind 44): resources (18), body (29), catch clauses (31), finally clause (37). */
  public static class TryImpl extends StatementImpl implements SourceTryStatement
  {
    public TryImpl(Node node)
    {
      super(Kinds.TRY_STATEMENT, node);
    }

    public List<SourceCatchClause> getCatchClauses()
    {
      return children(SourceCatchClause.class);
    }

    public SourceFinallyClause getFinallyClause()
    {
      return child(SourceFinallyClause.class);
    }
  }

  /** catch (T e) body (kind 31): the parameter (13), then the body (29). */
  public static class CatchImpl extends ElementImpl implements SourceCatchClause
  {
    public CatchImpl(Node node)
    {
      super(Kinds.CATCH_CLAUSE, node);
    }

    public SourceVariable getCatchVariable()
    {
      return child(SourceVariable.class);
    }

    public SourceStatement getPrimaryClause()
    {
      return child(SourceStatement.class);
    }

    public SourceTryStatement getOwningTry()
    {
      return getParentImpl() instanceof SourceTryStatement ? (SourceTryStatement)getParentImpl() : null;
    }
  }

  /** finally body (kind 37). */
  public static class FinallyImpl extends ElementImpl implements SourceFinallyClause
  {
    public FinallyImpl(Node node)
    {
      super(Kinds.FINALLY_CLAUSE, node);
    }

    public SourceTryStatement getOwningTry()
    {
      return getParentImpl() instanceof SourceTryStatement ? (SourceTryStatement)getParentImpl() : null;
    }

    public SourceStatement getPrimaryClause()
    {
      return child(SourceStatement.class);
    }
  }

  /** while (cond) body (kind 45). */
  public static class WhileImpl extends StatementImpl implements SourceWhileStatement
  {
    public WhileImpl(Node node)
    {
      super(Kinds.WHILE_STATEMENT, node);
    }
  }

  /** label: statement (kind 16): the name, then the statement. */
  public static class LabelImpl extends StatementImpl implements SourceStatementLabel
  {
    public LabelImpl(Node node)
    {
      super(Kinds.LABELED_STATEMENT, node);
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
  }
}
