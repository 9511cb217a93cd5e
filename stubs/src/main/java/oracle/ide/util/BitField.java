/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.util;

/** Bit operations on int flags. */
public final class BitField {
  private BitField() {
  }

  /** True when every bit of mask is set in value. */
  public static boolean isSet(int value, int mask) {
    return (value & mask) == mask;
  }

  public static int set(int value, int mask) {
    return value | mask;
  }

  public static int unset(int value, int mask) {
    return value & ~mask;
  }
}
