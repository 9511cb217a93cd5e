/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.ceditor;

/**
 * Sections of the code editor's context menu (and of other views' menus for source nodes).
 */
public class CodeMenuConstants {
  public static final float SECTION_SOURCE_CTXT_MENU = 10.0f;
  public static final float SECTION_SOURCE_CTXT_MENU_NON_EDITOR = 11.0f;
}
