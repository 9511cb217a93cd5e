/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser.java.v2.model;

import java.util.Collection;

public interface JavaClass extends JavaType, JavaMember {
  Collection<JavaClass> getDeclaredClasses();

  Collection<JavaMethod> getDeclaredConstructors();

  JavaField getDeclaredField(String name);

  Collection<JavaMethod> getDeclaredMethods(String name);
}
