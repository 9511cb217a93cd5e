/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser.java.v2.common;

import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.JavaTypeVariable;

public class CommonUtilities {
  private CommonUtilities() {
  }

  /** Whether the method's parameter types are the given types (equal, or with equal descriptors). */
  public static boolean matchMethod(JavaMethod method, JavaType[] parameterTypes) {
    JavaType[] methodTypes = method.getParameterTypes();
    if (methodTypes.length != parameterTypes.length) {
      return false;
    }
    for (int i = 0; i < methodTypes.length; i++) {
      if (!sameErasure(methodTypes[i], parameterTypes[i])) {
        return false;
      }
    }
    return true;
  }

  private static boolean sameErasure(JavaType first, JavaType second) {
    if (first == null || second == null) {
      return first == second;
    }
    if (first.equals(second)) {
      return true;
    }
    return first.getDescriptor() != null && first.getDescriptor().equals(second.getDescriptor());
  }

  /** The erasure of a type variable: the erasure of its first bound. */
  public static JavaType getTypeErasure(JavaTypeVariable typeVariable) {
    return typeVariable.getTypeErasure();
  }
}
