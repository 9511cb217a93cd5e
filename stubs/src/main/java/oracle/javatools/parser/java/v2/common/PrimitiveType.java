/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser.java.v2.common;

import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaFile;
import oracle.javatools.parser.java.v2.model.JavaType;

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

  /** The same type, or a primitive type this one widens to (void takes nothing). */
  public boolean isAssignableFrom(JavaType type) {
    if (!(type instanceof PrimitiveType) || _name.equals("void") || type == lookupPrimitive("void")) {
      return false;
    }
    String from = ((PrimitiveType)type)._name;
    if (from.equals(_name)) {
      return true;
    }
    String widerThanFrom;
    switch (from) {
      case "byte": widerThanFrom = "short int long float double"; break;
      case "short": case "char": widerThanFrom = "int long float double"; break;
      case "int": widerThanFrom = "long float double"; break;
      case "long": widerThanFrom = "float double"; break;
      case "float": widerThanFrom = "double"; break;
      default: widerThanFrom = "";
    }
    return (" " + widerThanFrom + " ").contains(" " + _name + " ");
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
