/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.ui.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays the visible components out top to bottom at their preferred sizes, left aligned, with a
 * gap between them.
 */
public class VerticalFlowLayout implements LayoutManager {
  private static final int GAP = 5;

  public VerticalFlowLayout() {
  }

  public void addLayoutComponent(String name, Component comp) {
  }

  public void removeLayoutComponent(Component comp) {
  }

  public Dimension preferredLayoutSize(Container parent) {
    return layoutSize(parent, false);
  }

  public Dimension minimumLayoutSize(Container parent) {
    return layoutSize(parent, true);
  }

  private Dimension layoutSize(Container parent, boolean minimum) {
    synchronized (parent.getTreeLock()) {
      int width = 0;
      int height = 0;
      int count = 0;
      for (Component c : parent.getComponents()) {
        if (c.isVisible()) {
          Dimension d = minimum ? c.getMinimumSize() : c.getPreferredSize();
          width = Math.max(width, d.width);
          height += d.height;
          count++;
        }
      }
      Insets in = parent.getInsets();
      height += Math.max(0, count - 1) * GAP;
      return new Dimension(width + in.left + in.right, height + in.top + in.bottom);
    }
  }

  public void layoutContainer(Container parent) {
    synchronized (parent.getTreeLock()) {
      Insets in = parent.getInsets();
      int available = parent.getWidth() - in.left - in.right;
      int y = in.top;
      for (Component c : parent.getComponents()) {
        if (c.isVisible()) {
          Dimension d = c.getPreferredSize();
          c.setBounds(in.left, y, Math.min(d.width, Math.max(0, available)), d.height);
          y += d.height + GAP;
        }
      }
    }
  }
}
