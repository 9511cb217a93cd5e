/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.util;

import java.util.Collection;

import javax.swing.JTree;

/** Small helpers of the IDE. */
public final class IdeUtil {
  private IdeUtil() {
  }

  public static boolean containsAny(Collection<?> collection, Collection<?> candidates) {
    for (Object candidate : candidates) {
      if (collection.contains(candidate)) {
        return true;
      }
    }
    return false;
  }

  /** Expands every row, including rows that appear as others expand. */
  public static void expandAllTreeRows(JTree tree) {
    for (int row = 0; row < tree.getRowCount(); row++) {
      tree.expandRow(row);
    }
  }
}
