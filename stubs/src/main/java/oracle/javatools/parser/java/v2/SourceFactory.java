/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser.java.v2;

import oracle.javatools.parser.java.v2.model.SourceBlock;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceClassBody;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFieldDeclaration;
import oracle.javatools.parser.java.v2.model.SourceFieldVariable;
import oracle.javatools.parser.java.v2.model.SourceFormalParameter;
import oracle.javatools.parser.java.v2.model.SourceFormalParameterList;
import oracle.javatools.parser.java.v2.model.SourceImport;
import oracle.javatools.parser.java.v2.model.SourceInterfacesClause;
import oracle.javatools.parser.java.v2.model.SourceLocalVariable;
import oracle.javatools.parser.java.v2.model.SourceLocalVariableDeclaration;
import oracle.javatools.parser.java.v2.model.SourceMember;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceSuperclassClause;
import oracle.javatools.parser.java.v2.model.SourceThrowsClause;
import oracle.javatools.parser.java.v2.model.SourceTypeParameter;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.javatools.parser.java.v2.model.doc.SourceDocReference;
import oracle.javatools.parser.java.v2.model.doc.SourceDocTextFragment;
import oracle.javatools.parser.java.v2.model.expression.SourceAssignmentExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceDotExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceListExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceMethodCallExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceSimpleNameExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceTypeExpression;
import oracle.javatools.parser.java.v2.model.statement.SourceExpressionStatement;
import oracle.javatools.parser.java.v2.model.statement.SourceReturnStatement;

/**
 * Builds new, detached elements for one source file. Modifiers are java.lang.reflect.Modifier
 * bits; a null argument leaves that part out.
 */
public interface SourceFactory {
  SourceClass createClass(int modifiers, String name, SourceTypeParameter[] typeParameters,
                          SourceSuperclassClause superclass, SourceInterfacesClause interfaces,
                          SourceClassBody body);

  /** An import of the given name; modifiers 8 make it a static import. */
  SourceImport createImportDeclaration(int modifiers, String name);

  SourceClassBody createClassBody(SourceMember[] members);

  SourceMethod createMethod(SourceTypeReference returnType, String name,
                            SourceFormalParameterList parameters, SourceThrowsClause throwsClause,
                            SourceBlock block);

  SourceMethod createConstructor(SourceFormalParameterList parameters,
                                 SourceThrowsClause throwsClause, SourceBlock block);

  SourceFieldDeclaration createFieldDeclaration(SourceFieldVariable variable);

  SourceFieldDeclaration createFieldDeclaration(int modifiers, SourceTypeReference type,
                                                String name);

  SourceFieldDeclaration createFieldDeclaration(int modifiers, SourceTypeReference type,
                                                String name, SourceExpression initializer);

  SourceFormalParameterList createFormalParameterList(SourceLocalVariable... parameters);

  SourceFormalParameter createFormalParameter(SourceLocalVariable variable);

  SourceLocalVariable createLocalVariable(SourceTypeReference type, String name);

  SourceLocalVariable createLocalVariable(int modifiers, SourceTypeReference type, String name);

  SourceLocalVariableDeclaration createLocalVariableDeclaration(int modifiers,
                                                              SourceTypeReference type,
                                                              String name,
                                                              SourceExpression initializer);

  SourceBlock createBlock(SourceElement... elements);

  SourceExpressionStatement createExpressionStatement(SourceExpression expression);

  SourceReturnStatement createReturnStatement(SourceExpression expression);

  /** A type reference from a type name, such as "java.util.List". */
  SourceTypeReference createType(String typeName);

  /** An array type reference with the given number of dimensions. */
  SourceTypeReference createType(String typeName, int arrayDimension);

  /** A primitive type reference; 9 is void. */
  SourceTypeReference createType(byte primitiveCode);

  /** A type reference parsed from source text. */
  SourceTypeReference createTypeFromText(String text);

  SourceTypeExpression createTypeExpression(String typeName);

  /** An expression from a name, such as "a.b.C". */
  SourceExpression createExpression(String name);

  /** An expression parsed from source text. */
  SourceExpression createExpressionFromText(String text);

  SourceSimpleNameExpression createSimpleNameExpression(String name);

  SourceDotExpression createDotReference(SourceExpression lhs, String name);

  SourceMethodCallExpression createMethodCall(SourceExpression lhs, String name,
                                              SourceListExpression arguments);

  SourceListExpression createArgumentList(SourceExpression... arguments);

  SourceAssignmentExpression createAssignment(int operatorCode, SourceExpression lhs,
                                              SourceExpression rhs);

  /** A javadoc reference to a class, or to a member of it with the given parameter types. */
  SourceDocReference createDocReference(String className, String memberName,
                                        String[] parameterTypes);

  /** A javadoc reference to a field of a class. */
  SourceDocReference createDocMemberReference(String className, String memberName);

  SourceDocTextFragment createDocTextFragment(String text);
}
