/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser.java.v2;

import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaPackage;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceClass;

/**
 * Looks up types and packages of a project by name.
 */
public interface JavaProvider {
  /** The class with this qualified name, from source or from the libraries, or null. */
  JavaClass getClass(String qualifiedName);

  /** The declared class with this qualified name in source, or null. */
  SourceClass getSourceClass(String qualifiedName);

  JavaPackage getPackage(String name);

  JavaType getArrayType(JavaType componentType, int dimension);
}
