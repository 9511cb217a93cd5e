/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.jdeveloper.style;

/**
 * Holds the coding style that generated code follows.
 */
public class CodingStyleManager {
  private static final CodingStyleManager INSTANCE = new CodingStyleManager();

  private final CodingStyleOptions _options = new CodingStyleOptions();

  private CodingStyleManager() {
  }

  public static CodingStyleManager getCodingStyleManager() {
    return INSTANCE;
  }

  public CodingStyleOptions getCodingStyleOptions() {
    return _options;
  }
}
