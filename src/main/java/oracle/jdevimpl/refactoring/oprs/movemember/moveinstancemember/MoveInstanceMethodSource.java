package oracle.jdevimpl.refactoring.oprs.movemember.moveinstancemember;

import oracle.javatools.parser.java.v2.SourceFactory;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceBlock;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceFormalParameterList;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceThrowsClause;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceListExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceMethodCallExpression;

/**
 * Use to move a method that uses another object's method.
 */
public class MoveInstanceMethodSource extends MoveInstanceDataSource {
    /**
     * The method whose result becomes the receiver of the moved method.
     */
    private JavaMethod _javaMethod;

    /**
     * Constructs a class that can be used to interface with a MoveInstanceMember transform.
     * @param javaMethod
     */
    public MoveInstanceMethodSource(JavaMethod javaMethod) {
        _javaMethod = javaMethod;
    }

    /**
     * Returns the method's return type.
     */
    public JavaType getJavaType() {
        // The qualifier type is the return type, because the moved method is invoked on the call's
        // result.
        return _javaMethod.getReturnType();
    }

    /**
     * Returns an expression that calls the method.
     * @return a SourceMethodCallExpression with no lhs and the method's name
     */
    public SourceExpression getAccessExpression(SourceFactory factory) {
        // A null qualifier and a null argument list give an unqualified call with no arguments,
        // such as "getMoveField()".
        return factory.createMethodCall( null, 
                                              _javaMethod.getName(), null );
    }

    /**
     * The lhs operand is removed and may be placed in the arglist.
     * The new lhs is a call to the method, qualified by the old lhs if any.
     * @param factory
     * @param addParam
     */
    public void transformMethodCall(SourceFactory factory, boolean addParam,
            SourceMethodCallExpression methodCall) {
        SourceExpression lhsExp = methodCall.getLhsOperand();
        SourceExpression oldQualifier = null;
        SourceExpression rhsExp = null;
        // A call with no qualifier runs on the implicit "this", so "this" is what gets passed on.
        if (lhsExp == null) {
            oldQualifier = factory.createSimpleNameExpression("this");
            rhsExp = factory.createMethodCall( null,
                            _javaMethod.getName(), null );
        } else {
            oldQualifier = lhsExp;
            SourceFile file = methodCall.getOwningSourceFile();
            // The clone is taken before removeSelf, so the original qualifier can move into the
            // argument list while the clone qualifies the new call. For example, "a.foo(x)"
            // becomes "a.getM().foo(x, a)".
            SourceExpression lhsDup = (SourceExpression) lhsExp.cloneSelf(file);
            rhsExp = factory.createMethodCall(lhsDup, _javaMethod
                    .getName(), null);
            lhsExp.removeSelf();
        }
        if (addParam) {
            SourceListExpression argList = methodCall.getArgumentList();
            // The old qualifier is appended after the existing arguments, in the same place
            // createDelegate puts "this".
            oldQualifier.addSelf(argList);
        }
        methodCall.setLhsOperand(rhsExp);
    }

    /**
     * Creates the method that is inserted into the target class.
     */
    public SourceMethod createMethod(SourceFactory factory,
            SourceTypeReference type, String methodName, 
            SourceFormalParameterList params, SourceThrowsClause throwsClause,
            SourceBlock block) {

        return factory.createMethod(type, methodName, params,
                throwsClause, block);
    }

    public boolean matches( SourceExpression lhsExp ) {
        // Matching uses only the resolved object, not the text, unlike the field and parameter
        // sources.
        return _javaMethod.equals( lhsExp.getResolvedObject() );     
    }
}
