/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.util;

/** Small helpers on model values. */
public final class ModelUtil {
  private ModelUtil() {
  }

  /** True for a non-null, non-empty string. */
  public static boolean hasLength(String s) {
    return s != null && s.length() > 0;
  }

  /** Null-safe equals. */
  public static boolean areEqual(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }
}
