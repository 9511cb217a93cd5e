package oracle.jdevimpl.refactoring.oprs.movemember.moveinstancemember;

import oracle.javatools.parser.java.v2.SourceFactory;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceBlock;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFormalParameterList;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceThrowsClause;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.javatools.parser.java.v2.model.SourceVariable;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceListExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceMethodCallExpression;

/**
 * The class is intended for use when the argument identifier or variable is 
 * of the same type as the method. The argument is moved to be the "this" context
 * of the method.
 */
public class MoveInstanceParamSource extends MoveInstanceDataSource {
    /**
     * The variable whose value becomes the receiver of the moved method.
     */
    private SourceVariable _param;
    private int _paramPos;

    /**
     * 
     * @param param SourceVariable whose type matches the moved method's class
     */
    public MoveInstanceParamSource( SourceVariable param ) {
        _param = param;
        SourceElement parent = _param.getParent();     
        // The same index is used for the call's arguments, for the formal parameter list in
        // createMethod, and for the delegate's arguments.
        _paramPos = parent.getChildren().indexOf(_param);
    }

    /**
     * Returns the variables type
     */
    public JavaType getJavaType() {
        return _param.getResolvedType();
    }

    /**
     * Returns an expression that accesses the variable
     * @return a simple name expression with the variable's name
     */
    public SourceExpression getAccessExpression(SourceFactory fact) {
        return fact.createSimpleNameExpression( _param.getName() );
    }

    /**
     * The lhs operand is removed and may be placed in the arglist.
     * The argument at the parameter's position becomes the new lhs.
     * @param addParam
     */
    public void transformMethodCall(SourceFactory factory, boolean addParam, 
                                                     SourceMethodCallExpression methodCall) {            
        SourceExpression lhsExp = methodCall.getLhsOperand();        
        // The argument is fetched before anything is appended. Appending only adds at the end, so
        // _paramPos still points at it.
        SourceExpression rhsExp = methodCall.getArgumentAt( _paramPos );
        SourceExpression oldQualifier = null;
        if (lhsExp == null) {
            oldQualifier = factory.createSimpleNameExpression("this");
        } else {
            oldQualifier = lhsExp;
            lhsExp.removeSelf();
        }
        if (addParam) {
            SourceListExpression argList = methodCall.getArgumentList();
            oldQualifier.addSelf( argList );
        }   
        // The argument is detached from the argument list before it becomes the qualifier. For
        // example, "foo(a, b)" with the parameter at 0, no qualifier and addParam set becomes
        // "a.foo(b, this)".
        rhsExp.removeSelf();
        methodCall.setLhsOperand( rhsExp );
    }

    /**
     * Change the source method's (from) parameter list to match the target method signature. 
     */
    public SourceMethod createMethod(SourceFactory factory, SourceTypeReference type, String methodName, 
                 SourceFormalParameterList params, SourceThrowsClause throwsClause, SourceBlock block) {                        
                // The moved parameter's value is now the receiver, so it is dropped from the
                // target method's signature.
                SourceElement paramToRemove = (SourceElement) params.getSourceParameters().get(_paramPos);
                paramToRemove.removeSelf();
                
                return factory.createMethod(type, methodName, params, throwsClause, block );
    }

    /**
     * Returns true if the variable name and whose resolved object is reference the same object.
     */
    public boolean matches(SourceExpression lhsExp) {
        if (_param.getName().equals(lhsExp.getText()) &&
                   _param.equals(lhsExp.getResolvedObject())) {
            return true;
        }
        return false;
    }

    /**
     * Creates the delegate and removes the argument that's moving to the lhs of the method call.
     */ 
    public SourceMethodCallExpression createDelegate(SourceFactory factory, 
            MoveInstanceMemberController.SrcMethodVisitor srcVisitor,
                                    SourceMethod srcMethod, String newMethodName, 
                                    boolean needsParam) {
        // The extra-parameter flag passed on comes from the visitor, not from the needsParam
        // argument.
        SourceMethodCallExpression ret = super.createDelegate(factory, srcVisitor, srcMethod, newMethodName, 
                                                                srcVisitor.needsAdditionalParam());

        // The superclass forwards every parameter, so the one at _paramPos, now the qualifier, is
        // removed. For example, m(Target t, int n) gives "t.newName(n)", with "this" appended when
        // the visitor needs it.
        SourceExpression rhsExp = ret.getArgumentAt( _paramPos );
        rhsExp.removeSelf();

        return ret;
    }
}
