/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser.java.v2.model;

import java.util.Collection;

public interface JavaPackage extends JavaHasName {
  String getQualifiedName();

  /** The enclosing package, or null for a top-level one. */
  JavaPackage getOwningPackage();

  /** The sub-packages. */
  Collection<JavaPackage> getPackages();

  Collection<JavaClass> getDeclaredClasses();
}
