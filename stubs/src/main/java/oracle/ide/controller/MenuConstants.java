/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.controller;

/**
 * Weights and sections that order menu items; lower values come first.
 */
public class MenuConstants {
  public static final float SECTION_SEARCH_CTXT_MENU = 5.0f;

  /** The next weight above the given one. */
  public static float increment(float weight) {
    return Math.nextUp(weight);
  }
}
