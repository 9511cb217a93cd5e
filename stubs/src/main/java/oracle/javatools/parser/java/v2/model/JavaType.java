/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser.java.v2.model;

import java.util.Collection;

/**
 * A resolved type: a class, a primitive, an array or a type variable.
 */
public interface JavaType extends JavaHasName, JavaHasType {
  String getQualifiedName();

  String getPackageName();

  /** The name without type arguments. */
  String getRawName();

  String getSimplifiedName();

  String getVMName();

  String getDescriptor();

  String getTypeSignature();

  String getUniqueIdentifier();

  JavaFile getFile();

  /** The element declaring this type; for a type variable, its class or method. */
  JavaElement getOwner();

  boolean isPrimitive();

  boolean isArray();

  boolean isInterface();

  boolean isEnum();

  boolean isAnnotation();

  boolean isDeprecated();

  boolean isExported();

  boolean isHidden();

  boolean isPublic();

  boolean isProtected();

  boolean isPrivate();

  boolean isPackagePrivate();

  boolean hasTypeParameters();

  boolean hasActualTypeArguments();

  JavaType getComponentType();

  /** The innermost component type of an array type. */
  JavaType getBaseComponentType();

  JavaClass getTypeErasure();

  JavaType getSuperclass();

  Collection<JavaType> getInterfaces();

  /** Every supertype, direct and indirect. */
  Collection<JavaType> getHierarchy();

  boolean isAssignableFrom(JavaType type);

  Collection<JavaField> getFields();

  Collection<JavaField> getDeclaredFields();

  Collection<JavaMethod> getMethods();

  Collection<JavaMethod> getMethods(String name);

  JavaMethod getMethod(String name, JavaType[] parameterTypes);

  Collection<JavaMethod> getDeclaredMethods();

  JavaMethod getDeclaredMethod(String name, JavaType[] parameterTypes);
}
