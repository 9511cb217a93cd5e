/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.util.dnd;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.ide.model.Element;

/**
 * Registry of drag and drop helpers: a drag helper per type of dragged object, a drop helper per
 * type of drop target. The navigator asks it what may be dragged and dropped where.
 */
public final class DragDropManager {
  private static final DragDropManager _instance = new DragDropManager();

  private final Map<Class<?>, DragHelper> _dragHelpers = new LinkedHashMap<Class<?>, DragHelper>();
  private final Map<Class<?>, DropHelper> _dropHelpers = new LinkedHashMap<Class<?>, DropHelper>();

  private DragDropManager() {
  }

  public static DragDropManager getInstance() {
    return _instance;
  }

  public synchronized void registerDragHelperForType(DragHelper dragHelper, Class<?> type) {
    _dragHelpers.put(type, dragHelper);
  }

  public synchronized void registerDropHelperForInstance(DropHelper dropHelper, Class<?> type) {
    _dropHelpers.put(type, dropHelper);
  }

  /** The helper registered for a type that every element is an instance of, or null. */
  public synchronized DragHelper findDragHelper(Element[] elements) {
    for (Map.Entry<Class<?>, DragHelper> entry : _dragHelpers.entrySet()) {
      boolean all = elements.length > 0;
      for (Element element : elements) {
        all = all && entry.getKey().isInstance(element);
      }
      if (all) {
        return entry.getValue();
      }
    }
    return null;
  }

  /** The helper registered for a type the target is an instance of, or null. */
  public synchronized DropHelper findDropHelper(Element target) {
    for (Map.Entry<Class<?>, DropHelper> entry : _dropHelpers.entrySet()) {
      if (entry.getKey().isInstance(target)) {
        return entry.getValue();
      }
    }
    return null;
  }
}
