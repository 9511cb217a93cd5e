/*
 * Extends variable highlighting of a formal parameter to the arguments passed for it at call
 * sites. The parameter's index is computed once in the constructor. For a constructor only
 * new-class expressions are checked; for a method, only calls with the same simple name. A call
 * counts only when its resolved method equals the source method, and the argument at that index is
 * then highlighted.
 */
package oracle.jdevimpl.refactoring.highlight;

import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceVariable;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceInvokeExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceMethodCallExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceNewClassExpression;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.highlight.highlighters.VariableHighlighter;

/**
 * Used when a formal parameter is selected.
 */
final class ParameterHighlighter extends VariableHighlighter {
    private SourceMethod _sourceMethod;
    private int _paramPos;
    private final boolean _isConstructor;

    /**
     * 
     * @param var - must be SourceVariable, not SourceFieldVariable
     */
    public ParameterHighlighter(HighlightPlugin p, SourceMethod sm, SourceVariable var) {
        super(p, var);
        _sourceMethod = sm;
        _paramPos = sm.getSourceParameters().indexOf(var);
        _isConstructor = _sourceMethod.isConstructor();
    }
    
    protected void whenEnterMethodCallExpression(SourceMethodCallExpression expr) {
        if (_isConstructor) {
            return;            
        }
        
        final String m1Name = _sourceMethod.getName();
        final String m2Name = expr.getName();
        
        // Comparing names first means only calls with a matching name are resolved.
        if (m1Name.equals(m2Name)) {
            check(expr);
        }
    }

    protected void whenEnterClassCreatorExpression(SourceNewClassExpression expr) {
        if (_isConstructor) {
            check(expr);
        }
    }

    private void check(SourceInvokeExpression expr) {
        JavaMethod m = expr.getResolvedMethod();

        if (_sourceMethod.equals(m)) {
            SourceExpression arg = expr.getArgumentAt(_paramPos);
            // Nothing is highlighted when the call yields no argument at the parameter's index.
            if (arg != null) {
                highlight(arg, RefactoringArb.getString(183));
            }
        }
    }
}
