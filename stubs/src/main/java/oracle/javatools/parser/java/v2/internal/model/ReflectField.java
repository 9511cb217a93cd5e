/* Stand-in for the host IDE's Java source model: a JDK field, read through java.lang.reflect. */
package oracle.javatools.parser.java.v2.internal.model;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaField;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceElement;

/**
 * A field or enum constant of a JDK class. There is one object per Field. Its type is erased.
 */
public final class ReflectField implements JavaField
{
  private static final Map<Field, ReflectField> FIELDS = new ConcurrentHashMap<Field, ReflectField>();

  private final Field _field;

  private ReflectField(Field field)
  {
    _field = field;
  }

  public static ReflectField of(Field field)
  {
    ReflectField reflectField = FIELDS.get(field);
    if (reflectField == null)
    {
      FIELDS.putIfAbsent(field, new ReflectField(field));
      reflectField = FIELDS.get(field);
    }
    return reflectField;
  }

  public int getElementKind()
  {
    return Resolver.KIND_FIELD;
  }

  public SourceElement getSourceElement()
  {
    return null;
  }

  public String getName()
  {
    return _field.getName();
  }

  public JavaClass getOwningClass()
  {
    return ReflectClass.of(_field.getDeclaringClass());
  }

  public int getModifiers()
  {
    return _field.getModifiers() & Modifier.fieldModifiers();
  }

  public String getUniqueIdentifier()
  {
    return Resolver.getUniqueIdentifier(this);
  }

  public boolean isPublic()
  {
    return Modifier.isPublic(_field.getModifiers());
  }

  public boolean isProtected()
  {
    return Modifier.isProtected(_field.getModifiers());
  }

  public boolean isPrivate()
  {
    return Modifier.isPrivate(_field.getModifiers());
  }

  public boolean isPackagePrivate()
  {
    return !isPublic() && !isProtected() && !isPrivate();
  }

  public boolean isStatic()
  {
    return Modifier.isStatic(_field.getModifiers());
  }

  public boolean isFinal()
  {
    return Modifier.isFinal(_field.getModifiers());
  }

  public boolean isEnumConstant()
  {
    return _field.isEnumConstant();
  }

  public JavaType getResolvedType()
  {
    return ReflectClass.typeOf(_field.getType());
  }

  public JavaType getUnresolvedType()
  {
    return getResolvedType();
  }

  public String toString()
  {
    return Resolver.getUniqueIdentifier(this);
  }
}
