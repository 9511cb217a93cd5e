/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.util;

/** true, false, or mixed (as a check box over items that differ). */
public final class TriStateBoolean {
  public static final TriStateBoolean TRUE = new TriStateBoolean("true");
  public static final TriStateBoolean FALSE = new TriStateBoolean("false");
  public static final TriStateBoolean MIXED = new TriStateBoolean("mixed");

  private final String _name;

  private TriStateBoolean(String name) {
    _name = name;
  }

  public boolean isTrue() {
    return this == TRUE;
  }

  public String toString() {
    return _name;
  }
}
