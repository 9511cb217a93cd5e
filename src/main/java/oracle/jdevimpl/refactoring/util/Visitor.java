/*
 * Walks a parsed Java source tree and sends each element to an overridable hook, chosen by its
 * symbol kind or, for kinds the switch does not list, by its type. visit and visitChildren recurse
 * into each other, and both honour two flags shared by the whole walk. _skipChildren is saved and
 * restored around each element, so a request applies only to the element being entered.
 * _cancelled, once set, stops every later visit on this instance. All hooks are empty here, and
 * only four element kinds get an exit hook.
 */
package oracle.jdevimpl.refactoring.util;

import java.util.ArrayList;
import java.util.List;

import oracle.javatools.parser.java.v2.model.SourceAnnotation;
import oracle.javatools.parser.java.v2.model.SourceBlock;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceEnumConstant;
import oracle.javatools.parser.java.v2.model.SourceFieldDeclaration;
import oracle.javatools.parser.java.v2.model.SourceFieldVariable;
import oracle.javatools.parser.java.v2.model.SourceImport;
import oracle.javatools.parser.java.v2.model.SourceInterfacesClause;
import oracle.javatools.parser.java.v2.model.SourceLocalVariable;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceName;
import oracle.javatools.parser.java.v2.model.SourceSuperclassClause;
import oracle.javatools.parser.java.v2.model.SourceThrowsClause;
import oracle.javatools.parser.java.v2.model.SourceTypeParameter;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.javatools.parser.java.v2.model.SourceVariable;
import oracle.javatools.parser.java.v2.model.doc.SourceDocBlockTag;
import oracle.javatools.parser.java.v2.model.expression.SourceAssignmentExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceDotExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceInfixExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceMethodCallExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceNewClassExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceSimpleNameExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceUnaryExpression;
import oracle.javatools.parser.java.v2.model.statement.SourceBreakStatement;
import oracle.javatools.parser.java.v2.model.statement.SourceCatchClause;
import oracle.javatools.parser.java.v2.model.statement.SourceContinueStatement;
import oracle.javatools.parser.java.v2.model.statement.SourceElseClause;
import oracle.javatools.parser.java.v2.model.statement.SourceFinallyClause;
import oracle.javatools.parser.java.v2.model.statement.SourceIfStatement;
import oracle.javatools.parser.java.v2.model.statement.SourceReturnStatement;
import oracle.javatools.parser.java.v2.model.statement.SourceStatementLabel;
import oracle.javatools.parser.java.v2.model.statement.SourceSwitchLabel;
import oracle.javatools.parser.java.v2.model.statement.SourceSwitchStatement;
import oracle.javatools.parser.java.v2.model.statement.SourceThrowStatement;
import oracle.javatools.parser.java.v2.model.statement.SourceTryStatement;

/**
 * Depth-first walk over a source element tree. For each element, visit calls the
 * matching whenEnterXxx hook, then visits the children, then calls the matching
 * whenExitXxx hook. Subclasses override the hooks they need.
 * <p>
 * A hook may call skipChildren() so the children of the current element are not
 * visited, or cancel() to stop the whole walk. Subclasses may also override visit
 * and call visitChildren themselves. setUserData/getUserData carry a result out of
 * the walk.
 */
public class Visitor
{
  /**
   * Set only by cancel and cleared by no method here, so once a hook cancels, this instance
   * ignores every later call to visit or visitChildren, including a new walk.
   */
  private boolean _cancelled;
  /**
   * Holds the skip request for the element currently being entered; visit clears it before the
   * enter hook and puts back the enclosing element's value afterwards.
   */
  private boolean _skipChildren;
  /**
   * Opaque result slot; the walk neither reads nor resets it, so a reused visitor keeps the last
   * value.
   */
  private Object _userData;

  public Visitor()
  {
  }

  /**
   * Visits the element and, unless skipped or cancelled, its children.
   * A null element is ignored.
   */
  public void visit(SourceElement sourceElement)
  {
    // A cancelled walk enters nothing, so neither the enter nor the exit hook of this element
    // runs.
    if (sourceElement == null || _cancelled)
    {
      return;
    }

    // The skip flag belongs to the element being entered; visits made from inside a
    // hook (visitChildren on a sub-element) keep their own flag.
    boolean outerSkip = _skipChildren;
    // Cleared so that a skip requested by the enclosing element's hook does not also skip this
    // element's children. That request is still set while the enclosing hook visits sub-elements
    // itself.
    _skipChildren = false;
    try
    {
      whenEnter(sourceElement);
      if (!_skipChildren && !_cancelled)
      {
        visitChildren(sourceElement);
      }
      // The exit hook runs even when the enter hook skipped the children or cancelled, so enter
      // and exit hooks stay paired for every element entered.
      whenExit(sourceElement);
    }
    finally
    {
      // Restored even when a hook throws. Example: whenEnterClass calls skipChildren, then
      // visitChildren on one member; the member's visit sets the flag false and puts back true, so
      // the class's own children are still skipped.
      _skipChildren = outerSkip;
    }
  }

  /**
   * Visits the children of the element in source order, stopping once cancelled.
   */
  public void visitChildren(SourceElement sourceElement)
  {
    if (sourceElement == null || _cancelled)
    {
      return;
    }

    // An element reporting null children is treated as a leaf.
    List children = sourceElement.getChildren();
    if (children == null)
    {
      return;
    }

    // A copy, so hooks that change the tree do not disturb the walk.
    List copy = new ArrayList(children);
    // Cancel is checked before each child, so the remaining siblings are dropped as soon as one
    // visit cancels.
    for (int i = 0; i < copy.size() && !_cancelled; i++)
    {
      visit((SourceElement) copy.get(i));
    }
  }

  /**
   * The children of the element being entered are not visited.
   */
  public void skipChildren()
  {
    // Only takes effect during the enter hook: visit reads the flag right after whenEnter and
    // restores the outer value after whenExit, so a call from an exit hook is lost.
    _skipChildren = true;
  }

  /**
   * Stops the walk; no more elements are entered.
   */
  public void cancel()
  {
    // Also drops the remaining children of every enclosing element; exit hooks of elements already
    // entered still run.
    _cancelled = true;
  }

  public boolean isCanceled()
  {
    return _cancelled;
  }

  public void setUserData(Object userData)
  {
    _userData = userData;
  }

  public Object getUserData()
  {
    return _userData;
  }

  /**
   * Calls the enter hook for the element's kind. Kinds whose number is certain are
   * switched on; the rest are told apart by their type.
   */
  protected void whenEnter(SourceElement e)
  {
    // Kinds 2, 24, 49 and 53 are checked with instanceof, and an element of those kinds with
    // another type gets no hook. The other listed kinds are cast directly, so each element of such
    // a kind must have the hook's parameter type.
    switch (e.getSymbolKind())
    {
      case 1:
        whenEnterAnnotation((SourceAnnotation) e);
        return;
      case 2:
        if (e instanceof SourceBlock)
        {
          whenEnterBlock((SourceBlock) e);
        }
        return;
      case 3:
        whenEnterClass((SourceClass) e);
        return;
      case 6:
        whenEnterConstructorDeclaration((SourceMethod) e);
        return;
      case 7:
        whenEnterEnumConstantDeclaration((SourceEnumConstant) e);
        return;
      case 9:
        whenEnterFieldDeclaration((SourceFieldDeclaration) e);
        return;
      case 10:
        whenEnterFieldVariable((SourceFieldVariable) e);
        return;
      case 13:
        whenEnterFormalParameter((SourceVariable) e);
        return;
      case 14:
        whenEnterImportDeclaration((SourceImport) e);
        return;
      case 17:
        whenEnterLocalVariable((SourceLocalVariable) e);
        return;
      case 19:
        whenEnterMethodDeclaration((SourceMethod) e);
        return;
      case 20:
        whenEnterName((SourceName) e);
        return;
      case 23:
        whenEnterSwitchLabel((SourceSwitchLabel) e);
        return;
      case 24:
        if (e instanceof SourceThrowsClause)
        {
          whenEnterThrowsClause((SourceThrowsClause) e);
        }
        return;
      case 27:
        whenEnterTypeRef((SourceTypeReference) e);
        return;
      case 30:
        whenEnterBreakStatement((SourceBreakStatement) e);
        return;
      case 39:
        whenEnterIfStatement((SourceIfStatement) e);
        return;
      case 40:
        whenEnterReturnStatement((SourceReturnStatement) e);
        return;
      case 41:
        whenEnterSwitchStatement((SourceSwitchStatement) e);
        return;
      case 44:
        whenEnterTryStatement((SourceTryStatement) e);
        return;
      case 48:
        whenEnterAssignmentExpression((SourceAssignmentExpression) e);
        return;
      case 49:
        if (e instanceof SourceDotExpression)
        {
          whenEnterDotExpression((SourceDotExpression) e);
        }
        return;
      case 50:
        whenEnterInfixExpression((SourceInfixExpression) e);
        return;
      case 53:
        // this(..) and super(..) are kind 53 too, but not always method call expressions.
        if (e instanceof SourceMethodCallExpression)
        {
          whenEnterMethodCallExpression((SourceMethodCallExpression) e);
        }
        return;
      case 55:
        whenEnterClassCreatorExpression((SourceNewClassExpression) e);
        return;
      case 57:
        whenEnterSimpleNameExpression((SourceSimpleNameExpression) e);
        return;
      case 60:
        whenEnterUnaryExpression((SourceUnaryExpression) e);
        return;
      default:
        break;
    }

    // Kinds without a fixed number.
    if (e instanceof SourceSuperclassClause)
    {
      // The first matching type in this chain wins, so at most one enter hook runs for an element,
      // and an element matching none gets no hook.
      whenEnterSuperclassClause((SourceSuperclassClause) e);
    }
    else if (e instanceof SourceInterfacesClause)
    {
      whenEnterInterfacesClause((SourceInterfacesClause) e);
    }
    else if (e instanceof SourceCatchClause)
    {
      whenEnterCatchStatement((SourceCatchClause) e);
    }
    else if (e instanceof SourceFinallyClause)
    {
      whenEnterFinallyStatement((SourceFinallyClause) e);
    }
    else if (e instanceof SourceElseClause)
    {
      whenEnterElseStatement((SourceElseClause) e);
    }
    else if (e instanceof SourceContinueStatement)
    {
      whenEnterContinueStatement((SourceContinueStatement) e);
    }
    else if (e instanceof SourceThrowStatement)
    {
      whenEnterThrowStatement((SourceThrowStatement) e);
    }
    else if (e instanceof SourceStatementLabel)
    {
      whenEnterStatementLabel((SourceStatementLabel) e);
    }
    else if (e instanceof SourceTypeParameter)
    {
      whenEnterTypeParameter((SourceTypeParameter) e);
    }
    else if (e instanceof SourceDocBlockTag)
    {
      whenEnterDocBlockTag((SourceDocBlockTag) e);
    }
  }

  /**
   * Calls the exit hook for the element's kind.
   */
  protected void whenExit(SourceElement e)
  {
    // Only class, constructor, field variable and method declarations have exit hooks; every other
    // kind leaves without a call, so nesting can be tracked on exit only for these four.
    switch (e.getSymbolKind())
    {
      case 3:
        whenExitClass((SourceClass) e);
        break;
      case 6:
        whenExitConstructorDeclaration((SourceMethod) e);
        break;
      case 10:
        whenExitFieldVariable((SourceFieldVariable) e);
        break;
      case 19:
        whenExitMethodDeclaration((SourceMethod) e);
        break;
      default:
        break;
    }
  }

  // ---- declarations ----

  protected void whenEnterAnnotation(SourceAnnotation sourceAnnotation)
  {
  }

  /**
   * Called only for kind 2 elements that are SourceBlock.
   */
  protected void whenEnterBlock(SourceBlock sourceBlock)
  {
  }

  protected void whenEnterClass(SourceClass sourceClass)
  {
  }

  protected void whenExitClass(SourceClass sourceClass)
  {
  }

  /**
   * Paired with whenExitConstructorDeclaration around the constructor's children, which lets a
   * subclass track the constructor it is inside.
   */
  protected void whenEnterConstructorDeclaration(SourceMethod sourceMethod)
  {
  }

  protected void whenExitConstructorDeclaration(SourceMethod sourceMethod)
  {
  }

  protected void whenEnterMethodDeclaration(SourceMethod sourceMethod)
  {
  }

  protected void whenExitMethodDeclaration(SourceMethod sourceMethod)
  {
  }

  protected void whenEnterEnumConstantDeclaration(SourceEnumConstant sourceEnumConstant)
  {
  }

  protected void whenEnterFieldDeclaration(SourceFieldDeclaration sourceFieldDeclaration)
  {
  }

  /**
   * Kind 10; the declaration as a whole goes to whenEnterFieldDeclaration under kind 9.
   */
  protected void whenEnterFieldVariable(SourceFieldVariable sourceFieldVariable)
  {
  }

  protected void whenExitFieldVariable(SourceFieldVariable sourceFieldVariable)
  {
  }

  /**
   * Receives kind 13 elements typed as a plain SourceVariable.
   */
  protected void whenEnterFormalParameter(SourceVariable sourceVariable)
  {
  }

  protected void whenEnterLocalVariable(SourceLocalVariable sourceLocalVariable)
  {
  }

  protected void whenEnterImportDeclaration(SourceImport sourceImport)
  {
  }

  protected void whenEnterName(SourceName sourceName)
  {
  }

  protected void whenEnterTypeRef(SourceTypeReference sourceTypeReference)
  {
  }

  protected void whenEnterTypeParameter(SourceTypeParameter sourceTypeParameter)
  {
  }

  protected void whenEnterSuperclassClause(SourceSuperclassClause sourceSuperclassClause)
  {
  }

  protected void whenEnterInterfacesClause(SourceInterfacesClause sourceInterfacesClause)
  {
  }

  /**
   * Called only for kind 24 elements that are SourceThrowsClause.
   */
  protected void whenEnterThrowsClause(SourceThrowsClause sourceThrowsClause)
  {
  }

  protected void whenEnterDocBlockTag(SourceDocBlockTag sourceDocBlockTag)
  {
  }

  // ---- statements ----

  protected void whenEnterBreakStatement(SourceBreakStatement sourceBreakStatement)
  {
  }

  protected void whenEnterContinueStatement(SourceContinueStatement sourceContinueStatement)
  {
  }

  /**
   * Reached only from the type chain, so it runs only when the element's kind is none of those
   * listed in the switch.
   */
  protected void whenEnterCatchStatement(SourceCatchClause sourceCatchClause)
  {
  }

  protected void whenEnterFinallyStatement(SourceFinallyClause sourceFinallyClause)
  {
  }

  protected void whenEnterElseStatement(SourceElseClause sourceElseClause)
  {
  }

  protected void whenEnterIfStatement(SourceIfStatement sourceIfStatement)
  {
  }

  protected void whenEnterReturnStatement(SourceReturnStatement sourceReturnStatement)
  {
  }

  protected void whenEnterStatementLabel(SourceStatementLabel sourceStatementLabel)
  {
  }

  protected void whenEnterSwitchLabel(SourceSwitchLabel sourceSwitchLabel)
  {
  }

  protected void whenEnterSwitchStatement(SourceSwitchStatement sourceSwitchStatement)
  {
  }

  protected void whenEnterThrowStatement(SourceThrowStatement sourceThrowStatement)
  {
  }

  protected void whenEnterTryStatement(SourceTryStatement sourceTryStatement)
  {
  }

  // ---- expressions ----

  protected void whenEnterAssignmentExpression(SourceAssignmentExpression sourceAssignmentExpression)
  {
  }

  protected void whenEnterClassCreatorExpression(SourceNewClassExpression sourceNewClassExpression)
  {
  }

  /**
   * Called only for kind 49 elements that are SourceDotExpression.
   */
  protected void whenEnterDotExpression(SourceDotExpression sourceDotExpression)
  {
  }

  protected void whenEnterInfixExpression(SourceInfixExpression sourceInfixExpression)
  {
  }

  /**
   * Called only for kind 53 elements of this type.
   */
  protected void whenEnterMethodCallExpression(SourceMethodCallExpression sourceMethodCallExpression)
  {
  }

  protected void whenEnterSimpleNameExpression(SourceSimpleNameExpression sourceSimpleNameExpression)
  {
  }

  /**
   * Kind 60; like every expression hook it has no exit counterpart.
   */
  protected void whenEnterUnaryExpression(SourceUnaryExpression sourceUnaryExpression)
  {
  }
}
