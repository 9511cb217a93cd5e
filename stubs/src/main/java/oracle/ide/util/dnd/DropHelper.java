/* Stand-in for the host IDE's drop support: what a drop helper registered with DragDropManager answers. */
package oracle.ide.util.dnd;

import oracle.ide.Context;
import oracle.ide.model.Element;

/** Accepts dragged navigator elements dropped on a target element. */
public interface DropHelper {
  boolean canDrop(Context context, Element[] dragged, Element target);

  /** Returns whether the drop was handled. */
  boolean drop(Context context, Element[] dragged, Element target);
}
