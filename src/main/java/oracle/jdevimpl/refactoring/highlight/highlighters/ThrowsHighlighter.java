/*
 * Marks the places in a source tree where any of a set of exception types can arise: calls and
 * constructor invocations whose resolved method declares such an exception, and throw statements
 * of such a type. isSearchedType is the single matching rule that every check uses. A try
 * statement with a catch clause for a searched type has its try block left out of the search. The
 * array of searched types is fixed at construction and shared by every check.
 */
package oracle.jdevimpl.refactoring.highlight.highlighters;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceName;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.javatools.parser.java.v2.model.SourceVariable;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceMethodCallExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceNewClassExpression;
import oracle.javatools.parser.java.v2.model.statement.SourceCatchClause;
import oracle.javatools.parser.java.v2.model.statement.SourceFinallyClause;
import oracle.javatools.parser.java.v2.model.statement.SourceThrowStatement;
import oracle.javatools.parser.java.v2.model.statement.SourceTryStatement;
import oracle.jdevimpl.refactoring.highlight.HighlightPlugin;

/** Highlighter for searching for throws. */
public final class ThrowsHighlighter extends DefaultHighlighter {
  public ThrowsHighlighter (final HighlightPlugin plugin, final JavaType jt) {
    // The single-type form is just a one-element array, so both constructors behave the same.
    this(plugin, new JavaType[] {jt});
  }
  public ThrowsHighlighter (final HighlightPlugin plugin, final JavaType[] javaTypes) {
    super(plugin);
    _javaTypes = javaTypes;
  }
  /**
   * Matches the searched type itself or any subtype of it, so searching IOException also matches
   * FileNotFoundException. A null type or an empty array gives false.
   */
  private boolean isSearchedType (final JavaType javaType) {
    if (javaType != null) {
      for (JavaType jt : _javaTypes) {
        if (jt.isAssignableFrom(javaType)) {
          return true;
        }
      }
    }
    return false;
  }
  @Override
  protected void whenEnterMethodCallExpression (final SourceMethodCallExpression sourceMethodCallExpression) {
    SourceName nameElement = sourceMethodCallExpression.getNameElement();
    JavaMethod resolvedMethod = sourceMethodCallExpression.getResolvedMethod();
    // An unresolved call has a null method, which checkMethod ignores.
    checkMethod(nameElement, resolvedMethod);
  }
  @Override
  protected void whenEnterClassCreatorExpression (final SourceNewClassExpression sourceClassCreatorExpression) {
    SourceTypeReference sourceType = sourceClassCreatorExpression.getSourceType();
    // Highlights the constructed type's name rather than the whole new expression.
    SourceName nameElement = sourceType.getNameElement();
    JavaMethod resolvedMethod = sourceClassCreatorExpression.getResolvedMethod();
    checkMethod(nameElement, resolvedMethod);
  }
  private void checkMethod(
    final SourceName nameElement, final JavaMethod resolvedMethod) {
    if (resolvedMethod != null) {
      // Each matching declared exception adds its own highlight. A method declaring two searched
      // types highlights the same name twice, with different tooltips.
      Collection<JavaType> exceptions = resolvedMethod.getExceptions();
      for (JavaType thrownType : exceptions) {
        if (isSearchedType(thrownType)) {
          highlight(nameElement, "throws "+thrownType.getQualifiedName());
        }
      }
    }
  }
  protected void whenEnterTryStatement (final SourceTryStatement sourceTryStatement) {
    List<SourceCatchClause> catchClauses = sourceTryStatement.getCatchClauses();
    boolean isCaught = false;
    // The scan stops at the first catch clause whose type matches. A catch for a subtype of a
    // searched type also counts as caught.
    for (Iterator iterator = catchClauses.iterator(); !isCaught && iterator.hasNext();) {
      SourceCatchClause sourceCatchClause = (SourceCatchClause)iterator.next();
      SourceVariable catchVariable = sourceCatchClause.getCatchVariable();
      if (catchVariable != null) {
        SourceTypeReference sourceType = catchVariable.getSourceType();
        if (sourceType != null) {
          JavaType resolvedType = sourceType.getResolvedType();
          if (isSearchedType(resolvedType)) {
            isCaught = true;
          }
        }
      }
    }
    // Only the catch clauses and the finally clause are walked by hand. The try block is never
    // visited, because skipChildren then stops the default descent. That descent would otherwise
    // search the try block and walk the clauses a second time.
    if (isCaught) {
      for (SourceCatchClause sourceCatchClause : catchClauses) {
        visitChildren(sourceCatchClause);
      }  
      SourceFinallyClause finallyClause = sourceTryStatement.getFinallyClause();
      if (finallyClause != null) {
        // visit the finally clause as well
        visitChildren(finallyClause);
      }  
      skipChildren();
    }
  }
  /**
   * Called when a throw statement is entered.
   * @param sourceThrowStatement SourceThrowStatement
   */
  protected void whenEnterThrowStatement (final SourceThrowStatement sourceThrowStatement) {
    // A missing expression or an unresolved type gives no highlight. A match highlights the whole
    // throw statement.
    SourceExpression thrownExpression = sourceThrowStatement.getExpression();
    if (thrownExpression != null) {
      JavaType resolvedType = thrownExpression.getResolvedType();
      if (resolvedType != null) {
        if (isSearchedType(resolvedType)) {
          highlight(sourceThrowStatement, "throws "+resolvedType.getQualifiedName());
        }  
      }
    }
  }
  /** Java types being searched for in throws clauses. */
  private JavaType[] _javaTypes;
}
