/* Stand-in for the host IDE's drag support: what a drag helper registered with DragDropManager answers. */
package oracle.ide.util.dnd;

import oracle.ide.model.Element;

/** Decides whether navigator elements may be dragged. */
public interface DragHelper {
  boolean canDrag(Element[] elements);
}
