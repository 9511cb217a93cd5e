/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.controls.tree;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A tree node whose user object is its model, often a JTreeCellData.
 */
public class JMutableTreeNode extends DefaultMutableTreeNode {
  public JMutableTreeNode(Object model) {
    super(model);
  }

  public Object getModel() {
    return getUserObject();
  }
}
