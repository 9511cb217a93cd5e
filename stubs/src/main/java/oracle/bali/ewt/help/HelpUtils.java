/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.bali.ewt.help;

import javax.swing.JComponent;

import oracle.ide.help.HelpSystem;

/**
 * Ties help topics to components.
 */
public class HelpUtils {
  public static void setHelpID(JComponent component, String helpId) {
    HelpSystem.getHelpSystem().registerTopic(component, helpId);
  }
}
