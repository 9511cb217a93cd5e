/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.util;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JComponent;

/** Swing helpers. */
public final class GraphicsUtils {
  private GraphicsUtils() {
  }

  /**
   * The component itself if it is focusable (when includeSelf), else its first focusable
   * descendant JComponent in depth-first order; the component itself when none is found.
   */
  public static JComponent getFocusableComponentOrChild(JComponent component, boolean includeSelf) {
    JComponent found = findFocusable(component, includeSelf);
    return found == null ? component : found;
  }

  private static JComponent findFocusable(Component component, boolean includeSelf) {
    if (includeSelf && component instanceof JComponent && component.isFocusable()) {
      return (JComponent)component;
    }
    if (component instanceof Container) {
      for (Component child : ((Container)component).getComponents()) {
        JComponent found = findFocusable(child, true);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
