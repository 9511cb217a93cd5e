package oracle.jdevimpl.refactoring.oprs.movemember.moveinstancemember;

import java.util.List;

import oracle.javatools.parser.java.v2.SourceFactory;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceBlock;
import oracle.javatools.parser.java.v2.model.SourceFormalParameter;
import oracle.javatools.parser.java.v2.model.SourceFormalParameterList;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceThrowsClause;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceMethodCallExpression;

/**
 * Abstract class for moving members between java object types. This can
 * operate on any expression that is qualified by java elements. The subclasses
 * use different techniques to handle instance fields, methods and arguments.
 */
public abstract class MoveInstanceDataSource {
        /**
         * Returns a JavaType ie JavaClass or JavaPrimitive that represents the
         * return type of the "qualifier" reference eg field type, method type,
         * parameter type or local variable type.
         * @return java type of the qualifier.
         */
        public abstract JavaType getJavaType();

        /**
         * Returns an expression that provides access to this.
         * "this.moveField", "moveParam" or "getMoveField()"
         * @param factory  Source Factory to use to create the source.
         * @return expression element
         */
        public abstract SourceExpression getAccessExpression(
                SourceFactory factory);

        /**
         * This is used by the calling method when moving a method.
         * It builds a call to the new target method that passes on the
         * source method's parameters, plus "this" when needsParam is set.
         * @param refs    Source visitor used to modify the source code.
         * @param newName New target method name.
         * @return the method call to the new target method.
         */
        public SourceMethodCallExpression createDelegate(SourceFactory factory, 
                MoveInstanceMemberController.SrcMethodVisitor refs,
                                                SourceMethod sourceMethod,
                                                String newName,
                                                boolean needsParam) {
                // The access expression becomes the qualifier of the new call, so the delegate
                // reads like "this.moveField.newName(a, b)" or "moveParam.newName(a, b)".
                SourceExpression newLhs = this.getAccessExpression(factory);
                List params = sourceMethod.getSourceParameters();
            // One slot per source parameter, plus one for "this" when needsParam is set. For
            // example, two parameters with needsParam gives three slots, with "this" at index 2.
            SourceExpression[] args =
                new SourceExpression[params.size() + (needsParam ? 1 : 0)];

                int paramCount = params.size();
                for (int i = 0; i < paramCount; i++) {
                        SourceFormalParameter param = 
                            (SourceFormalParameter)params.get(i);
                        // Each argument is just the parameter's name, so the delegate passes the
                        // parameters on in their declared order.
                        args[i] = factory.createSimpleNameExpression( 
                            param.getName());
                }
                // "this" always goes last, at index paramCount. transformMethodCall also appends
                // the former qualifier at the end, so both call forms agree on the argument order.
                if (needsParam) {
                        args[paramCount] = 
                                factory.createSimpleNameExpression("this");
                }


                return factory.createMethodCall( 
                                                                 newLhs, newName, 
                                                                 factory.createArgumentList( args ) ); 
        }

        /**
         * Transform the method call so that it is qualified by this data
         * source. If needsParam is true the former qualifier (or "this")
         * is appended to the argument list.
         * @param factory
         * @param needsParam
         * @param exp
         */
        public abstract void transformMethodCall(SourceFactory factory, boolean needsParam, SourceMethodCallExpression exp);

        /**
         * Creates the method that is inserted into the target class.
         * @return new SourceMethod
         */
        public abstract SourceMethod createMethod(SourceFactory factory, SourceTypeReference type, String methodName, 
            SourceFormalParameterList params, SourceThrowsClause throwsClause, SourceBlock block);

        /**
         * Return true if the lhs operand contains this variable.
         * @param exp
         * @return true if selected else false
         */
        public abstract boolean matches( SourceExpression exp );
}
