/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser.java.v2.model;

public interface JavaMember extends JavaHasName, JavaHasType {
  JavaClass getOwningClass();

  /** java.lang.reflect.Modifier bits. */
  int getModifiers();

  String getUniqueIdentifier();

  boolean isPublic();

  boolean isProtected();

  boolean isPrivate();

  boolean isPackagePrivate();

  boolean isStatic();

  boolean isFinal();
}
