/* Stand-in for the host IDE's Java source model: an array type over any component type. */
package oracle.javatools.parser.java.v2.internal.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.javatools.parser.java.v2.common.AbstractType;
import oracle.javatools.parser.java.v2.common.PrimitiveType;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaField;
import oracle.javatools.parser.java.v2.model.JavaFile;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaType;

/**
 * An array type. Arrays of JDK and primitive types are canonical; an array of a source type is
 * equal to every other array of an equal component.
 */
public final class ReflectArray extends AbstractType
{
  private static final Map<JavaType, ReflectArray> ARRAYS = new ConcurrentHashMap<JavaType, ReflectArray>();

  private final JavaType _component;

  private ReflectArray(JavaType component)
  {
    _component = component;
  }

  /** The array type whose elements are of the component type. */
  public static ReflectArray of(JavaType component)
  {
    if (!isCanonical(component))
      return new ReflectArray(component);
    ReflectArray array = ARRAYS.get(component);
    if (array == null)
    {
      ARRAYS.putIfAbsent(component, new ReflectArray(component));
      array = ARRAYS.get(component);
    }
    return array;
  }

  /** The array type with that many dimensions over the type (the type itself for 0). */
  public static JavaType of(JavaType component, int dimension)
  {
    JavaType type = component;
    for (int i = 0; i < dimension; i++)
      type = of(type);
    return type;
  }

  private static boolean isCanonical(JavaType type)
  {
    return type instanceof ReflectClass || type instanceof PrimitiveType
      || type instanceof ReflectArray && isCanonical(((ReflectArray)type)._component);
  }

  /** Arrays are no classes, fields, variables or methods. */
  public int getElementKind()
  {
    return 0;
  }

  public String getName()
  {
    return _component.getName() + "[]";
  }

  public String getQualifiedName()
  {
    return _component.getQualifiedName() + "[]";
  }

  public String getRawName()
  {
    return _component.getRawName() + "[]";
  }

  public String getSimplifiedName()
  {
    return _component.getSimplifiedName() + "[]";
  }

  public String getPackageName()
  {
    return _component.getPackageName();
  }

  public String getVMName()
  {
    return getDescriptor().replace('/', '.');
  }

  public String getDescriptor()
  {
    return "[" + _component.getDescriptor();
  }

  public String getTypeSignature()
  {
    return "[" + _component.getTypeSignature();
  }

  public String getUniqueIdentifier()
  {
    return getDescriptor();
  }

  public JavaFile getFile()
  {
    return null;
  }

  public boolean isArray()
  {
    return true;
  }

  public boolean isPublic()
  {
    return _component.isPublic();
  }

  public boolean isProtected()
  {
    return _component.isProtected();
  }

  public boolean isPrivate()
  {
    return _component.isPrivate();
  }

  public JavaType getComponentType()
  {
    return _component;
  }

  /** An array type has no class. */
  public JavaClass getTypeErasure()
  {
    return null;
  }

  public JavaType getSuperclass()
  {
    return ReflectClass.of(Object.class);
  }

  public Collection<JavaType> getInterfaces()
  {
    return Arrays.<JavaType>asList(ReflectClass.of(Cloneable.class), ReflectClass.of(Serializable.class));
  }

  public boolean isAssignableFrom(JavaType type)
  {
    return Resolver.isAssignableFrom(this, type);
  }

  public Collection<JavaField> getFields()
  {
    return Resolver.getFields(this);
  }

  public Collection<JavaMethod> getMethods()
  {
    return Resolver.getMethods(this);
  }

  public boolean equals(Object other)
  {
    return other == this || other instanceof ReflectArray && ((ReflectArray)other)._component.equals(_component);
  }

  public int hashCode()
  {
    return _component.hashCode() * 31 + 1;
  }

  public String toString()
  {
    return getQualifiedName();
  }
}
