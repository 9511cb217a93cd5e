/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide;

import java.awt.Color;

/** Shared look constants. */
public final class IdeConstants {
  /** Color of the thin separator lines of the IDE's panels. */
  public static final Color COLOR_IDE_LINES = new Color(0xA0A0A0);

  private IdeConstants() {
  }
}
