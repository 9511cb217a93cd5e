/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.controls.tree;

import java.util.EventListener;

/**
 * Told when the check box of a tree row is checked or unchecked.
 */
public interface TreeCellCheckedListener extends EventListener {
  void cellChecked(TreeCellCheckedEvent e);

  void cellUnchecked(TreeCellCheckedEvent e);
}
