/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.controls;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JToolBar;

/**
 * A tool bar of a view; actions added to it become buttons, labelled since the icons here are
 * blank placeholders.
 */
public class Toolbar extends JToolBar {
  public Toolbar() {
    setFloatable(false);
  }

  public JButton add(Action action) {
    JButton button = super.add(action);
    button.setHideActionText(false);
    return button;
  }
}
