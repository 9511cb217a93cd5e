/* Stand-in for the host IDE's Java source model: a JDK class, read through java.lang.reflect. */
package oracle.javatools.parser.java.v2.internal.model;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.javatools.parser.java.v2.common.AbstractType;
import oracle.javatools.parser.java.v2.common.PrimitiveType;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaElement;
import oracle.javatools.parser.java.v2.model.JavaField;
import oracle.javatools.parser.java.v2.model.JavaFile;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaType;

/**
 * A class, interface, enum or annotation type of the JDK. There is one object per Class; its
 * members are read once. Generic types are seen through their erasure.
 */
public final class ReflectClass extends AbstractType implements JavaClass
{
  private static final Map<Class<?>, ReflectClass> CLASSES = new ConcurrentHashMap<Class<?>, ReflectClass>();

  private final Class<?> _class;
  private List<JavaMethod> _methods;
  private List<JavaMethod> _constructors;
  private List<JavaField> _fields;
  private Collection<JavaMethod> _allMethods;
  private Collection<JavaField> _allFields;

  private ReflectClass(Class<?> cls)
  {
    _class = cls;
  }

  /** The primitive types and void, whose names Class.forName does not answer. */
  private static final Class<?>[] PRIMITIVES = { boolean.class, byte.class, char.class, short.class,
                                                 int.class, long.class, float.class, double.class, void.class };

  /** The class object of a Class that is not an array. */
  public static ReflectClass of(Class<?> cls)
  {
    ReflectClass type = CLASSES.get(cls);
    if (type == null)
    {
      CLASSES.putIfAbsent(cls, new ReflectClass(cls));
      type = CLASSES.get(cls);
    }
    return type;
  }

  /** The type of any Class: a primitive type, an array type or a class. */
  public static JavaType typeOf(Class<?> cls)
  {
    if (cls.isPrimitive())
      return PrimitiveType.lookupPrimitive(cls.getName());
    if (cls.isArray())
      return ReflectArray.of(typeOf(cls.getComponentType()));
    return of(cls);
  }

  static JavaType[] typesOf(Class<?>[] classes)
  {
    JavaType[] types = new JavaType[classes.length];
    for (int i = 0; i < classes.length; i++)
      types[i] = typeOf(classes[i]);
    return types;
  }

  /** The JDK class of a qualified name (nested classes with dots) or of a primitive type, or null. */
  public static ReflectClass forName(String qualifiedName)
  {
    for (Class<?> primitive : PRIMITIVES)
      if (primitive.getName().equals(qualifiedName))
        return of(primitive);
    String name = qualifiedName;
    while (true)
    {
      try
      {
        Class<?> cls = Class.forName(name, false, ClassLoader.getPlatformClassLoader());
        return cls.isArray() || cls.isPrimitive() ? null : of(cls);
      }
      catch (ClassNotFoundException | LinkageError e)
      {
        // Try the last dot as a nested-class separator.
      }
      int dot = name.lastIndexOf('.');
      if (dot < 0)
        return null;
      name = name.substring(0, dot) + '$' + name.substring(dot + 1);
    }
  }

  public Class<?> getReflectedClass()
  {
    return _class;
  }

  public int getElementKind()
  {
    return Resolver.KIND_CLASS;
  }

  public String getName()
  {
    return _class.getSimpleName();
  }

  public String getQualifiedName()
  {
    String name = _class.getCanonicalName();
    return name != null ? name : _class.getName();
  }

  public String getPackageName()
  {
    return _class.getPackageName();
  }

  public String getVMName()
  {
    return _class.getName();
  }

  public String getDescriptor()
  {
    return _class.descriptorString();
  }

  public String getTypeSignature()
  {
    return getDescriptor();
  }

  public String getUniqueIdentifier()
  {
    return getQualifiedName();
  }

  public JavaFile getFile()
  {
    return null;
  }

  public JavaElement getOwner()
  {
    Class<?> enclosing = _class.getEnclosingClass();
    return enclosing == null ? null : of(enclosing);
  }

  public JavaClass getOwningClass()
  {
    Class<?> declaring = _class.getDeclaringClass();
    return declaring == null ? null : of(declaring);
  }

  public int getModifiers()
  {
    return _class.getModifiers() & Modifier.classModifiers();
  }

  public boolean isInterface()
  {
    return _class.isInterface();
  }

  public boolean isEnum()
  {
    return _class.isEnum();
  }

  public boolean isAnnotation()
  {
    return _class.isAnnotation();
  }

  public boolean isDeprecated()
  {
    return _class.isAnnotationPresent(Deprecated.class);
  }

  public boolean isExported()
  {
    return Modifier.isPublic(_class.getModifiers())
      && _class.getModule().isExported(_class.getPackageName());
  }

  public boolean isHidden()
  {
    return _class.isHidden();
  }

  public boolean isPublic()
  {
    return Modifier.isPublic(_class.getModifiers());
  }

  public boolean isProtected()
  {
    return Modifier.isProtected(_class.getModifiers());
  }

  public boolean isPrivate()
  {
    return Modifier.isPrivate(_class.getModifiers());
  }

  public boolean isStatic()
  {
    return Modifier.isStatic(_class.getModifiers());
  }

  public boolean isFinal()
  {
    return Modifier.isFinal(_class.getModifiers());
  }

  public boolean hasTypeParameters()
  {
    return _class.getTypeParameters().length > 0;
  }

  public JavaClass getTypeErasure()
  {
    return this;
  }

  public JavaType getSuperclass()
  {
    Class<?> superclass = _class.getSuperclass();
    return superclass == null ? null : of(superclass);
  }

  public Collection<JavaType> getInterfaces()
  {
    List<JavaType> interfaces = new ArrayList<JavaType>();
    for (Class<?> cls : _class.getInterfaces())
      interfaces.add(of(cls));
    return interfaces;
  }

  public Collection<JavaType> getHierarchy()
  {
    return Resolver.getHierarchy(this);
  }

  public boolean isAssignableFrom(JavaType type)
  {
    return Resolver.isAssignableFrom(this, type);
  }

  public synchronized Collection<JavaField> getFields()
  {
    if (_allFields == null)
      _allFields = Collections.unmodifiableCollection(Resolver.getFields(this));
    return _allFields;
  }

  public synchronized Collection<JavaMethod> getMethods()
  {
    if (_allMethods == null)
      _allMethods = Collections.unmodifiableCollection(Resolver.getMethods(this));
    return _allMethods;
  }

  public synchronized Collection<JavaField> getDeclaredFields()
  {
    if (_fields == null)
    {
      List<JavaField> fields = new ArrayList<JavaField>();
      try
      {
        for (Field field : _class.getDeclaredFields())
          if (!field.isSynthetic())
            fields.add(ReflectField.of(field));
      }
      catch (LinkageError e)
      {
        // A class whose members cannot be loaded shows none.
      }
      _fields = Collections.unmodifiableList(fields);
    }
    return _fields;
  }

  public JavaField getDeclaredField(String name)
  {
    for (JavaField field : getDeclaredFields())
      if (field.getName().equals(name))
        return field;
    return null;
  }

  public synchronized Collection<JavaMethod> getDeclaredMethods()
  {
    if (_methods == null)
    {
      List<JavaMethod> methods = new ArrayList<JavaMethod>();
      try
      {
        for (Method method : _class.getDeclaredMethods())
          if (!method.isSynthetic() && !method.isBridge())
            methods.add(ReflectMethod.of(method));
      }
      catch (LinkageError e)
      {
        // A class whose members cannot be loaded shows none.
      }
      _methods = Collections.unmodifiableList(methods);
    }
    return _methods;
  }

  public Collection<JavaMethod> getDeclaredMethods(String name)
  {
    List<JavaMethod> methods = new ArrayList<JavaMethod>();
    for (JavaMethod method : getDeclaredMethods())
      if (method.getName().equals(name))
        methods.add(method);
    return methods;
  }

  public synchronized Collection<JavaMethod> getDeclaredConstructors()
  {
    if (_constructors == null)
    {
      List<JavaMethod> constructors = new ArrayList<JavaMethod>();
      try
      {
        for (Constructor<?> constructor : _class.getDeclaredConstructors())
          if (!constructor.isSynthetic())
            constructors.add(ReflectMethod.of(constructor));
      }
      catch (LinkageError e)
      {
        // A class whose members cannot be loaded shows none.
      }
      _constructors = Collections.unmodifiableList(constructors);
    }
    return _constructors;
  }

  public Collection<JavaClass> getDeclaredClasses()
  {
    List<JavaClass> classes = new ArrayList<JavaClass>();
    try
    {
      for (Class<?> cls : _class.getDeclaredClasses())
        classes.add(of(cls));
    }
    catch (LinkageError e)
    {
      // None then.
    }
    return classes;
  }

  public String toString()
  {
    return getQualifiedName();
  }
}
