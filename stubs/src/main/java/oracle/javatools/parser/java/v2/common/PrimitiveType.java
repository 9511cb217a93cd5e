/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser.java.v2.common;

import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaFile;

/**
 * The primitive types and void. There is one instance of each.
 */
public class PrimitiveType extends AbstractType {
  private static final PrimitiveType[] TYPES = {
    new PrimitiveType("boolean", "Z"), new PrimitiveType("byte", "B"),
    new PrimitiveType("char", "C"), new PrimitiveType("short", "S"),
    new PrimitiveType("int", "I"), new PrimitiveType("long", "J"),
    new PrimitiveType("float", "F"), new PrimitiveType("double", "D"),
    new PrimitiveType("void", "V")
  };

  private final String _name;
  private final String _descriptor;

  private PrimitiveType(String name, String descriptor) {
    _name = name;
    _descriptor = descriptor;
  }

  /** The primitive type (or void) of this name, or null. */
  public static PrimitiveType lookupPrimitive(String name) {
    for (PrimitiveType type : TYPES) {
      if (type._name.equals(name)) {
        return type;
      }
    }
    return null;
  }

  /** Not one of the element kinds the code tests. */
  public int getElementKind() {
    return 0;
  }

  public String getName() {
    return _name;
  }

  public String getQualifiedName() {
    return _name;
  }

  public String getVMName() {
    return _name;
  }

  public String getDescriptor() {
    return _descriptor;
  }

  public String getTypeSignature() {
    return _descriptor;
  }

  public String getUniqueIdentifier() {
    return _descriptor;
  }

  public String getPackageName() {
    return "";
  }

  public boolean isPrimitive() {
    return true;
  }

  public boolean isPublic() {
    return true;
  }

  /** A primitive type has no class. */
  public JavaClass getTypeErasure() {
    return null;
  }

  public JavaFile getFile() {
    return null;
  }

  public String toString() {
    return _name;
  }
}
