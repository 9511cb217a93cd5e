/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.controls.tree;

import java.util.EventObject;

/**
 * A tree row's check box changed; the source is the row's tree node.
 */
public class TreeCellCheckedEvent extends EventObject {
  public TreeCellCheckedEvent(Object node) {
    super(node);
  }
}
