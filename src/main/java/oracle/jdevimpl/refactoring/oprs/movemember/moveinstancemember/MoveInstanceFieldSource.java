package oracle.jdevimpl.refactoring.oprs.movemember.moveinstancemember;

import oracle.javatools.parser.java.v2.SourceFactory;
import oracle.javatools.parser.java.v2.model.JavaField;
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
 * Used to move a method to use another object's field.
 */
public class MoveInstanceFieldSource extends MoveInstanceDataSource {
        /**
         * The field whose value becomes the receiver of the moved method.
         */
        private JavaField _javaField;

        /**
         * Uses the field's type as the qualifying type and creates an expression
         * that uses the field "this.field".
         * @param fld Field to access.
         */
        public MoveInstanceFieldSource(JavaField fld) {
                _javaField = fld;
        }

        /**
         * Returns the field's type.
         * @return the result of _javaField.getResolvedType()
         */
        public JavaType getJavaType() {
                return _javaField.getResolvedType();
        }

        /**
         * Returns an expression that accesses this.field.
         * @return an expression "this."+fieldname
         */
        public SourceExpression getAccessExpression(SourceFactory factory) {
                return factory.createExpression("this." + _javaField.getName());
        }

        /**
         * The lhs operand is removed and may be placed in the arglist.
         * The new lhs is the field, qualified by the old lhs or by "this".
         * @param factory
         * @param addParam
         */
        public void transformMethodCall(SourceFactory factory, 
                                                        boolean addParam, 
                                                        SourceMethodCallExpression methodCall) {
            SourceExpression lhsExp = methodCall.getLhsOperand();                
            SourceExpression oldQualifier = null;
            SourceExpression rhsExp = null;
                // A call with no qualifier runs on the implicit "this". That is what gets passed
                // on, and the field is read from it.
                if (lhsExp == null) {
                        oldQualifier = factory.createSimpleNameExpression("this");
                        rhsExp = factory.createExpression("this." + _javaField.getName() );
                } else {
                        oldQualifier = lhsExp;
                        SourceFile file = methodCall.getOwningSourceFile();
                        // The clone is taken before removeSelf because the original node is
                        // detached, and may be moved into the argument list. The clone then
                        // qualifies the field access. For example, "a.foo(x)" becomes
                        // "a.field.foo(x, a)" when addParam is set.
                        SourceExpression lhsDup = (SourceExpression) lhsExp.cloneSelf(file);
                        rhsExp = factory.createDotReference(lhsDup, 
                                                _javaField.getName() );
                        lhsExp.removeSelf();
                }
                if (addParam) {
                    SourceListExpression argList = 
                        methodCall.getArgumentList();
                    // The old qualifier is appended after the existing arguments, matching where
                    // createDelegate puts "this".
                    oldQualifier.addSelf( argList );
                }                
                // The new qualifier is set last, after the old one has been detached from the
                // call.
                methodCall.setLhsOperand(rhsExp);
        }

        /**
         * Creates the method that is inserted into the target class.
         */
        public SourceMethod createMethod(SourceFactory factory, SourceTypeReference type, String methodName, 
            SourceFormalParameterList params, SourceThrowsClause throwsClause, SourceBlock block) {                
                        // The parameters are passed through unchanged, because the field is not
                        // one of them.
                        return factory.createMethod(
                        type, methodName, params,         
                        throwsClause, block);
        }

        public boolean matches( SourceExpression lhsExp ) {
                // The text must be exactly the field name, so a qualified form such as
                // "this.field" does not match. The resolved object must also be this field, which
                // excludes a local of the same name.
                return _javaField.getName().equals(lhsExp.getText()) &&
                                _javaField.equals(lhsExp.getResolvedObject());    
        }
}
