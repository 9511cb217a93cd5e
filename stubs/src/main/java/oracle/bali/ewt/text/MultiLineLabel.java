/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.bali.ewt.text;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A label whose text wraps over several lines.
 */
public class MultiLineLabel extends JTextArea {
  public MultiLineLabel(String text) {
    super(text);
    setEditable(false);
    setFocusable(false);
    setOpaque(false);
    setLineWrap(true);
    setWrapStyleWord(true);
    setColumns(40);
    setFont(UIManager.getFont("Label.font"));
  }
}
