/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.controls.tree;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A tree whose JMutableTreeNode rows with JTreeCellData models show a check box. Clicking the
 * check box, or pressing space on selected rows, toggles it and tells the listeners.
 */
public class CustomJTree extends JTree {
  private final List<TreeCellCheckedListener> _listeners =
    new CopyOnWriteArrayList<TreeCellCheckedListener>();
  private final JCheckBox _checkBox = new JCheckBox();

  public CustomJTree(TreeNode root) {
    super(root);
    setCellRenderer(new CheckBoxRenderer());
    addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        TreePath path = getPathForLocation(e.getX(), e.getY());
        Rectangle bounds = path != null ? getPathBounds(path) : null;
        if (bounds != null && e.getX() < bounds.x + _checkBox.getPreferredSize().width) {
          toggle(path);
        }
      }
    });
    addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        TreePath[] paths = getSelectionPaths();
        if (e.getKeyCode() == KeyEvent.VK_SPACE && paths != null) {
          for (TreePath path : paths) {
            toggle(path);
          }
          e.consume();
        }
      }
    });
  }

  public void addTreeCellCheckedListener(TreeCellCheckedListener listener) {
    _listeners.add(listener);
  }

  public void enableToolTips(boolean enable) {
    if (enable) {
      ToolTipManager.sharedInstance().registerComponent(this);
    } else {
      ToolTipManager.sharedInstance().unregisterComponent(this);
    }
  }

  private void toggle(TreePath path) {
    Object node = path.getLastPathComponent();
    JTreeCellData data = getCellData(node);
    if (data == null || !data.hasCheckBox() || !data.isEnabled()) {
      return;
    }
    boolean checked = !data.getCheckBoxState().isTrue();
    data.setCheckBoxState(checked);
    TreeCellCheckedEvent event = new TreeCellCheckedEvent(node);
    for (TreeCellCheckedListener listener : _listeners) {
      if (checked) {
        listener.cellChecked(event);
      } else {
        listener.cellUnchecked(event);
      }
    }
    repaint();
  }

  private static JTreeCellData getCellData(Object node) {
    if (node instanceof JMutableTreeNode && ((JMutableTreeNode)node).getModel() instanceof JTreeCellData) {
      return (JTreeCellData)((JMutableTreeNode)node).getModel();
    }
    return null;
  }

  private class CheckBoxRenderer extends JPanel implements TreeCellRenderer {
    private final DefaultTreeCellRenderer _label = new DefaultTreeCellRenderer();

    CheckBoxRenderer() {
      super(new BorderLayout());
      setOpaque(false);
      _checkBox.setOpaque(false);
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
                                                  boolean expanded, boolean leaf, int row,
                                                  boolean hasFocus) {
      JTreeCellData data = getCellData(value);
      JLabel label = (JLabel)_label.getTreeCellRendererComponent(tree, value, selected, expanded,
                                                                   leaf, row, hasFocus);
      if (data == null) {
        return label;
      }
      label.setText(data.getText());
      label.setIcon(data.getIcon());
      label.setEnabled(data.isEnabled());
      removeAll();
      if (data.hasCheckBox()) {
        _checkBox.setSelected(data.getCheckBoxState().isTrue());
        _checkBox.setEnabled(data.isEnabled());
        add(_checkBox, BorderLayout.WEST);
      }
      add(label, BorderLayout.CENTER);
      return this;
    }
  }
}
