/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.util;

public class ModelUtil {
  private ModelUtil() {
  }

  /** True when s is neither null nor empty. */
  public static boolean hasLength(String s) {
    return s != null && s.length() > 0;
  }

  /** Null-safe equality: two nulls are equal. */
  public static boolean areEqual(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }
}
