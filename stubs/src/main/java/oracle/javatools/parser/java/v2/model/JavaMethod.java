/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser.java.v2.model;

import java.util.Collection;

/**
 * A method or constructor.
 */
public interface JavaMethod extends JavaMember {
  JavaType getReturnType();

  Collection<JavaVariable> getParameters();

  JavaType[] getParameterTypes();

  Collection<JavaType> getExceptions();

  /** The methods of supertypes that this one overrides. */
  Collection<JavaMethod> getOverriddenMethods();

  JavaMethod getMethodErasure();

  String getSignature();

  boolean isConstructor();

  boolean isAbstract();

  boolean isSynthetic();

  boolean isVarargs();
}
