/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.controller;

import oracle.ide.Context;

/**
 * Told before a ContextMenu shows and after it hides, so listeners can add their items.
 */
public interface ContextMenuListener {
  void menuWillShow(ContextMenu popup);

  void menuWillHide(ContextMenu popup);

  /** Returns true when the listener ran a default action for the context (a double click). */
  boolean handleDefaultAction(Context context);
}
