/* Stand-in for the host IDE's Java source model: a package, of the project's sources and of the JDK. */
package oracle.javatools.parser.java.v2.internal.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaPackage;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.jdeveloper.java.JavaManager;

/**
 * A package of a project: the classes its source files declare in it, and its sub-packages in
 * source and in the JDK's modules. getName() is the full dotted name. Equal by project and name.
 */
public final class ReflectPackage implements JavaPackage
{
  private static Set<String> _jdkPackages;

  private final JavaManager _manager;
  private final String _name;

  private ReflectPackage(JavaManager manager, String name)
  {
    _manager = manager;
    _name = name;
  }

  /** The package of that name (which need not exist). */
  public static ReflectPackage of(JavaManager manager, String name)
  {
    return new ReflectPackage(manager, name == null ? "" : name);
  }

  /** The package of that name when the project's sources or the JDK have it (or a sub-package), else null. */
  public static ReflectPackage find(JavaManager manager, String name)
  {
    if (name == null)
      return null;
    ReflectPackage javaPackage = of(manager, name);
    if (name.isEmpty() || javaPackage.exists())
      return javaPackage;
    return null;
  }

  private boolean exists()
  {
    String prefix = _name + ".";
    for (String name : sourcePackageNames())
      if (name.equals(_name) || name.startsWith(prefix))
        return true;
    for (String name : jdkPackages())
      if (name.equals(_name) || name.startsWith(prefix))
        return true;
    return false;
  }

  private Set<String> sourcePackageNames()
  {
    Set<String> names = new TreeSet<String>();
    for (SourceFileImpl file : TypeSolverImpl.forManager(_manager).getFiles())
    {
      String name = file.getPackageName();
      names.add(name == null ? "" : name);
    }
    return names;
  }

  private static synchronized Set<String> jdkPackages()
  {
    if (_jdkPackages == null)
    {
      Set<String> names = new TreeSet<String>();
      for (Module module : ModuleLayer.boot().modules())
        names.addAll(module.getPackages());
      _jdkPackages = Collections.unmodifiableSet(names);
    }
    return _jdkPackages;
  }

  public int getElementKind()
  {
    return 0;
  }

  public SourceElement getSourceElement()
  {
    return null;
  }

  public String getName()
  {
    return _name;
  }

  public String getQualifiedName()
  {
    return _name;
  }

  public JavaPackage getOwningPackage()
  {
    int dot = _name.lastIndexOf('.');
    return _name.isEmpty() ? null : of(_manager, dot < 0 ? "" : _name.substring(0, dot));
  }

  /** The direct sub-packages, in source and in the JDK. */
  public Collection<JavaPackage> getPackages()
  {
    Set<String> names = new TreeSet<String>(sourcePackageNames());
    names.addAll(jdkPackages());
    String prefix = _name.isEmpty() ? "" : _name + ".";
    Set<String> children = new TreeSet<String>();
    for (String name : names)
    {
      if (name.isEmpty() || !name.startsWith(prefix) || name.length() == prefix.length())
        continue;
      int dot = name.indexOf('.', prefix.length());
      children.add(dot < 0 ? name : name.substring(0, dot));
    }
    Collection<JavaPackage> packages = new ArrayList<JavaPackage>();
    for (String child : children)
      packages.add(of(_manager, child));
    return packages;
  }

  /** The top-level classes the project's source files declare in this package. */
  public Collection<JavaClass> getDeclaredClasses()
  {
    Collection<JavaClass> classes = new ArrayList<JavaClass>();
    for (SourceFileImpl file : TypeSolverImpl.forManager(_manager).getFiles())
    {
      String name = file.getPackageName();
      if (_name.equals(name == null ? "" : name))
        for (SourceClass cls : file.getSourceClasses())
          classes.add(cls);
    }
    return classes;
  }

  public boolean equals(Object other)
  {
    return other instanceof ReflectPackage && ((ReflectPackage)other)._name.equals(_name)
      && ((ReflectPackage)other)._manager == _manager;
  }

  public int hashCode()
  {
    return _name.hashCode();
  }

  public String toString()
  {
    return _name;
  }
}
