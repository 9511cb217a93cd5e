/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser.java.v2.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import oracle.javatools.parser.java.v2.model.JavaElement;
import oracle.javatools.parser.java.v2.model.JavaField;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceElement;

/**
 * Base of type implementations. A subclass supplies the names, kind, erasure and file; the
 * defaults here describe a type with no supertypes, members or modifiers, and derive the
 * lookups by name and the hierarchy from the few basic queries.
 */
public abstract class AbstractType implements JavaType {
  public JavaType getResolvedType() {
    return this;
  }

  public SourceElement getSourceElement() {
    return null;
  }

  public JavaElement getOwner() {
    return null;
  }

  public String getPackageName() {
    String qualifiedName = getQualifiedName();
    int dot = qualifiedName == null ? -1 : qualifiedName.lastIndexOf('.');
    return dot < 0 ? "" : qualifiedName.substring(0, dot);
  }

  public String getRawName() {
    String name = getQualifiedName();
    int angle = name == null ? -1 : name.indexOf('<');
    return angle < 0 ? name : name.substring(0, angle);
  }

  public String getSimplifiedName() {
    return getName();
  }

  public boolean isPrimitive() {
    return false;
  }

  public boolean isArray() {
    return false;
  }

  public boolean isInterface() {
    return false;
  }

  public boolean isEnum() {
    return false;
  }

  public boolean isAnnotation() {
    return false;
  }

  public boolean isDeprecated() {
    return false;
  }

  public boolean isExported() {
    return true;
  }

  public boolean isHidden() {
    return false;
  }

  public boolean isPublic() {
    return false;
  }

  public boolean isProtected() {
    return false;
  }

  public boolean isPrivate() {
    return false;
  }

  public boolean isPackagePrivate() {
    return !isPublic() && !isProtected() && !isPrivate();
  }

  public boolean hasTypeParameters() {
    return false;
  }

  public boolean hasActualTypeArguments() {
    return false;
  }

  public JavaType getComponentType() {
    return null;
  }

  public JavaType getBaseComponentType() {
    JavaType type = this;
    while (type.isArray()) {
      type = type.getComponentType();
    }
    return type;
  }

  public JavaType getSuperclass() {
    return null;
  }

  public Collection<JavaType> getInterfaces() {
    return Collections.emptyList();
  }

  public Collection<JavaType> getHierarchy() {
    Set<JavaType> hierarchy = new LinkedHashSet<JavaType>();
    addSupertypes(this, hierarchy);
    return hierarchy;
  }

  private static void addSupertypes(JavaType type, Set<JavaType> hierarchy) {
    List<JavaType> direct = new ArrayList<JavaType>();
    if (type.getSuperclass() != null) {
      direct.add(type.getSuperclass());
    }
    direct.addAll(type.getInterfaces());
    for (JavaType supertype : direct) {
      if (hierarchy.add(supertype)) {
        addSupertypes(supertype, hierarchy);
      }
    }
  }

  public boolean isAssignableFrom(JavaType type) {
    if (type == null) {
      return false;
    }
    return equals(type) || type.getHierarchy().contains(this);
  }

  /**
   * Only the declared fields come back, with nothing inherited, even when a subclass supplies
   * supertypes; in the host IDE, JavaType.getFields also takes in the fields a type inherits.
   */
  public Collection<JavaField> getFields() {
    return getDeclaredFields();
  }

  public Collection<JavaField> getDeclaredFields() {
    return Collections.emptyList();
  }

  /**
   * Only the declared methods come back, with nothing inherited, so getMethods(name) and getMethod
   * search only these; in the host IDE, JavaType.getMethods also takes in the methods a type
   * inherits.
   */
  public Collection<JavaMethod> getMethods() {
    return getDeclaredMethods();
  }

  public Collection<JavaMethod> getMethods(String name) {
    return withName(getMethods(), name);
  }

  public JavaMethod getMethod(String name, JavaType[] parameterTypes) {
    return withSignature(getMethods(name), parameterTypes);
  }

  public Collection<JavaMethod> getDeclaredMethods() {
    return Collections.emptyList();
  }

  public JavaMethod getDeclaredMethod(String name, JavaType[] parameterTypes) {
    return withSignature(withName(getDeclaredMethods(), name), parameterTypes);
  }

  private static Collection<JavaMethod> withName(Collection<JavaMethod> methods, String name) {
    List<JavaMethod> named = new ArrayList<JavaMethod>();
    for (JavaMethod method : methods) {
      if (method.getName().equals(name)) {
        named.add(method);
      }
    }
    return named;
  }

  private static JavaMethod withSignature(Collection<JavaMethod> methods,
                                          JavaType[] parameterTypes) {
    for (JavaMethod method : methods) {
      if (CommonUtilities.matchMethod(method, parameterTypes)) {
        return method;
      }
    }
    return null;
  }
}
