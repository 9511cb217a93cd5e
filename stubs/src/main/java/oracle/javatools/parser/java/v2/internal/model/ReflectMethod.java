/* Stand-in for the host IDE's Java source model: a JDK method or constructor, read through java.lang.reflect. */
package oracle.javatools.parser.java.v2.internal.model;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.javatools.parser.java.v2.common.PrimitiveType;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaLocalVariable;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.JavaVariable;
import oracle.javatools.parser.java.v2.model.SourceElement;

/**
 * A method or constructor of a JDK class. There is one object per Method or Constructor. Types
 * are erased.
 */
public final class ReflectMethod implements JavaMethod
{
  private static final Map<Executable, ReflectMethod> METHODS = new ConcurrentHashMap<Executable, ReflectMethod>();

  private final Executable _executable;

  private ReflectMethod(Executable executable)
  {
    _executable = executable;
  }

  public static ReflectMethod of(Executable executable)
  {
    ReflectMethod method = METHODS.get(executable);
    if (method == null)
    {
      METHODS.putIfAbsent(executable, new ReflectMethod(executable));
      method = METHODS.get(executable);
    }
    return method;
  }

  public Executable getExecutable()
  {
    return _executable;
  }

  public int getElementKind()
  {
    return Resolver.KIND_METHOD;
  }

  public SourceElement getSourceElement()
  {
    return null;
  }

  public String getName()
  {
    return isConstructor() ? _executable.getDeclaringClass().getSimpleName() : _executable.getName();
  }

  public JavaClass getOwningClass()
  {
    return ReflectClass.of(_executable.getDeclaringClass());
  }

  public int getModifiers()
  {
    int mask = isConstructor() ? Modifier.constructorModifiers() : Modifier.methodModifiers();
    return _executable.getModifiers() & mask;
  }

  public String getUniqueIdentifier()
  {
    return Resolver.getUniqueIdentifier(this);
  }

  public boolean isPublic()
  {
    return Modifier.isPublic(_executable.getModifiers());
  }

  public boolean isProtected()
  {
    return Modifier.isProtected(_executable.getModifiers());
  }

  public boolean isPrivate()
  {
    return Modifier.isPrivate(_executable.getModifiers());
  }

  public boolean isPackagePrivate()
  {
    return !isPublic() && !isProtected() && !isPrivate();
  }

  public boolean isStatic()
  {
    return Modifier.isStatic(_executable.getModifiers());
  }

  public boolean isFinal()
  {
    return Modifier.isFinal(_executable.getModifiers());
  }

  public boolean isAbstract()
  {
    return Modifier.isAbstract(_executable.getModifiers());
  }

  public boolean isSynthetic()
  {
    return _executable.isSynthetic();
  }

  public boolean isVarargs()
  {
    return _executable.isVarArgs();
  }

  public boolean isConstructor()
  {
    return _executable instanceof Constructor;
  }

  /** The return type; void for a constructor. */
  public JavaType getReturnType()
  {
    if (_executable instanceof Method)
      return ReflectClass.typeOf(((Method)_executable).getReturnType());
    return PrimitiveType.lookupPrimitive("void");
  }

  public JavaType getResolvedType()
  {
    return getReturnType();
  }

  public Collection<JavaVariable> getParameters()
  {
    List<JavaVariable> parameters = new ArrayList<JavaVariable>();
    for (Parameter parameter : _executable.getParameters())
      parameters.add(new ReflectParameter(parameter));
    return parameters;
  }

  public JavaType[] getParameterTypes()
  {
    return ReflectClass.typesOf(_executable.getParameterTypes());
  }

  public Collection<JavaType> getExceptions()
  {
    return Arrays.asList(ReflectClass.typesOf(_executable.getExceptionTypes()));
  }

  public Collection<JavaMethod> getOverriddenMethods()
  {
    return Resolver.getOverriddenMethods(this);
  }

  /** Reflection types are erased already. */
  public JavaMethod getMethodErasure()
  {
    return this;
  }

  public String getSignature()
  {
    return Resolver.getSignature(this);
  }

  public String toString()
  {
    return Resolver.getUniqueIdentifier(this);
  }

  /** A parameter of a JDK method; equal when it is the same parameter. */
  private static final class ReflectParameter implements JavaLocalVariable
  {
    private final Parameter _parameter;

    ReflectParameter(Parameter parameter)
    {
      _parameter = parameter;
    }

    public int getElementKind()
    {
      return Resolver.KIND_VARIABLE;
    }

    public SourceElement getSourceElement()
    {
      return null;
    }

    public String getName()
    {
      return _parameter.getName();
    }

    public JavaType getResolvedType()
    {
      return ReflectClass.typeOf(_parameter.getType());
    }

    public JavaType getUnresolvedType()
    {
      return getResolvedType();
    }

    public boolean equals(Object other)
    {
      return other instanceof ReflectParameter && ((ReflectParameter)other)._parameter.equals(_parameter);
    }

    public int hashCode()
    {
      return _parameter.hashCode();
    }

    public String toString()
    {
      return _parameter.toString();
    }
  }
}
