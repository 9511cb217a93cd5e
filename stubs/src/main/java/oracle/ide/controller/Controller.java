/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.controller;

import oracle.ide.Context;

/**
 * Handles and updates IdeActions. Both methods return true when this controller has dealt with the
 * action, false to leave it to the next controller.
 */
public interface Controller {
  boolean handleEvent(IdeAction action, Context context);

  boolean update(IdeAction action, Context context);
}
