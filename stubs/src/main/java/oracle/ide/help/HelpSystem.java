/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.help;

import java.awt.Component;

import javax.swing.JComponent;

/**
 * Help topics of components. This host has no help viewer; the topic is kept on the component in
 * its "help-topic" client property.
 */
public class HelpSystem {
  private static final HelpSystem INSTANCE = new HelpSystem();
  private static final String TOPIC_PROPERTY = "help-topic";

  public static HelpSystem getHelpSystem() {
    return INSTANCE;
  }

  public void registerTopic(Component component, String topicId) {
    if (component instanceof JComponent) {
      ((JComponent)component).putClientProperty(TOPIC_PROPERTY, topicId);
    }
  }
}
