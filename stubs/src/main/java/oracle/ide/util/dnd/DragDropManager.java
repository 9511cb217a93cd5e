/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.util.dnd;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registry of drag and drop helpers: a drag helper per type of dragged object, a drop helper per
 * type of drop target.
 */
public final class DragDropManager {
  private static final DragDropManager _instance = new DragDropManager();

  private final Map<Class<?>, Object> _dragHelpers = new LinkedHashMap<Class<?>, Object>();
  private final Map<Class<?>, Object> _dropHelpers = new LinkedHashMap<Class<?>, Object>();

  private DragDropManager() {
  }

  public static DragDropManager getInstance() {
    return _instance;
  }

  public synchronized void registerDragHelperForType(Object dragHelper, Class<?> type) {
    _dragHelpers.put(type, dragHelper);
  }

  public synchronized void registerDropHelperForInstance(Object dropHelper, Class<?> type) {
    _dropHelpers.put(type, dropHelper);
  }
}
