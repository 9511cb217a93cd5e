/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide;

import javax.swing.JFrame;

/** The IDE's main frame; the launcher fills it and hands it to Ide.setMainWindow. */
public class IdeMainWindow extends JFrame {
  /** Category of the actions of the Search menu. */
  public static final String ACTION_CATEGORY_SEARCH = "Search";

  public IdeMainWindow(String title) {
    super(title);
  }
}
