/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.controls;

import javax.swing.JToolBar;

/**
 * A tool bar of a view; actions added to it become buttons.
 */
public class Toolbar extends JToolBar {
  public Toolbar() {
    setFloatable(false);
  }
}
