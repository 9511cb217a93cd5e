/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.controller;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JMenu;

/**
 * Menus of the main menu bar, registered by id (such as "Search").
 */
public class MenuManager {
  private static final Map<String, JMenu> _menus = new HashMap<String, JMenu>();

  public static synchronized JMenu getJMenu(String id) {
    return _menus.get(id);
  }

  public static synchronized void putJMenu(String id, JMenu menu) {
    _menus.put(id, menu);
  }
}
