/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.jdeveloper;

/**
 * Weights that place menus and menu items; lower weights come first. Sections are groups of items
 * within a menu, separated from each other.
 */
public final class JDeveloperMenuConstants {
  /** Position of the Search menu in the menu bar. */
  public static final float WEIGHT_SEARCH_MENU = 4.0f;

  /** Section of the Search menu for searches across files. */
  public static final float SECTION_SEARCH_MULTI_FILE_FIND = 2.0f;

  /** Replace, in the Search menu's first section. */
  public static final float WEIGHT_SEARCH_REPLACE = 2.0f;

  /** Find Usages, in the multi-file section of the Search menu. */
  public static final float WEIGHT_SEARCH_FIND_USAGES = 1.0f;

  private JDeveloperMenuConstants() {
  }

  /** The next weight below weight, to place something just before what has that weight. */
  public static float decrement(float weight) {
    return Math.nextDown(weight);
  }
}
