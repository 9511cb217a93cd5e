/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.controls;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

/**
 * Lets the arrow keys move the selection between the radio buttons of a group.
 */
public class RadioKeyController extends KeyAdapter {
  private final ButtonGroup _group;

  private RadioKeyController(ButtonGroup group) {
    _group = group;
  }

  public static void attach(ButtonGroup group) {
    RadioKeyController controller = new RadioKeyController(group);
    for (AbstractButton button : Collections.list(group.getElements())) {
      button.addKeyListener(controller);
    }
  }

  public void keyPressed(KeyEvent e) {
    int step;
    switch (e.getKeyCode()) {
      case KeyEvent.VK_UP:
      case KeyEvent.VK_LEFT:
        step = -1;
        break;
      case KeyEvent.VK_DOWN:
      case KeyEvent.VK_RIGHT:
        step = 1;
        break;
      default:
        return;
    }
    List<AbstractButton> buttons = new ArrayList<AbstractButton>();
    for (AbstractButton button : Collections.list(_group.getElements())) {
      if (button.isEnabled() && button.isVisible()) {
        buttons.add(button);
      }
    }
    int index = buttons.indexOf(e.getSource());
    if (index < 0 || buttons.isEmpty()) {
      return;
    }
    AbstractButton next = buttons.get((index + step + buttons.size()) % buttons.size());
    next.setSelected(true);
    next.requestFocusInWindow();
    e.consume();
  }
}
