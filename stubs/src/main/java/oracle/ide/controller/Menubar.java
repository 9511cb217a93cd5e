/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.controller;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import oracle.bali.share.nls.StringUtils;
import oracle.ide.Context;
import oracle.ide.view.View;

/**
 * The main window's menu bar. Items carry their weight in the "menu-weight" client property and
 * their section in "menu-section"; menus and items are kept in order of section, then weight.
 * Components without these properties count as 0 and stay in front.
 */
public class Menubar extends JMenuBar {
  static final String WEIGHT = "menu-weight";
  static final String SECTION = "menu-section";

  /** A menu item for the action; a check box item when the action's "Check" value is true. */
  public JMenuItem createMenuItem(IdeAction action, float weight) {
    JMenuItem item = Boolean.TRUE.equals(action.getValue("Check"))
        ? new JCheckBoxMenuItem(action) : new JMenuItem(action);
    item.putClientProperty(WEIGHT, Float.valueOf(weight));
    return item;
  }

  /** A top-level menu; an '&' in the label marks the mnemonic. */
  public JMenu createMenu(String label, float weight) {
    JMenu menu = new JMenu(StringUtils.stripMnemonic(label));
    menu.setMnemonic(StringUtils.getMnemonicKeyCode(label));
    menu.putClientProperty(WEIGHT, Float.valueOf(weight));
    return menu;
  }

  /** Adds the item to the menu in the given section. A null menu is ignored. */
  public void add(JMenuItem item, JMenu menu, float section) {
    if (menu == null) {
      return;
    }
    item.putClientProperty(SECTION, Float.valueOf(section));
    menu.add(item, insertionIndex(menu.getPopupMenu(), item));
    separateSections(menu);
  }

  /** Puts one separator between each two sections of the menu's items. */
  private static void separateSections(JMenu menu) {
    for (Component comp : menu.getMenuComponents()) {
      if (comp instanceof JSeparator) {
        menu.remove(comp);
      }
    }
    for (int i = menu.getMenuComponentCount() - 1; i > 0; i--) {
      if (value(menu.getMenuComponent(i), SECTION) != value(menu.getMenuComponent(i - 1), SECTION)) {
        menu.insertSeparator(i);
      }
    }
  }

  /**
   * Adds a top-level menu in order of weight. Before it shows, each of its actions is updated
   * against the context of the active view.
   */
  public JMenu add(JMenu menu) {
    add(menu, insertionIndex(this, menu));
    menu.addMenuListener(new MenuListener() {
      public void menuSelected(MenuEvent e) {
        updateActions((JMenu)e.getSource());
      }

      public void menuDeselected(MenuEvent e) {
      }

      public void menuCanceled(MenuEvent e) {
      }
    });
    return menu;
  }

  /** Before an accelerator reaches its item, the actions of the item's menu are updated. */
  @Override
  protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
    if (pressed) {
      for (int i = 0; i < getMenuCount(); i++) {
        JMenu menu = getMenu(i);
        if (menu != null && hasAccelerator(menu, ks)) {
          updateActions(menu);
        }
      }
    }
    return super.processKeyBinding(ks, e, condition, pressed);
  }

  private static boolean hasAccelerator(JMenu menu, KeyStroke ks) {
    for (Component comp : menu.getMenuComponents()) {
      if (comp instanceof JMenuItem && ks.equals(((JMenuItem)comp).getAccelerator())) {
        return true;
      }
    }
    return false;
  }

  /** Updates the menu's actions against the active view's context. */
  public static void updateActions(JMenu menu) {
    View view = View.getActiveView();
    Context context = view != null ? view.getContext() : Context.newIdeContext();
    for (Component comp : menu.getMenuComponents()) {
      if (comp instanceof JMenuItem && ((JMenuItem)comp).getAction() instanceof IdeAction) {
        ((IdeAction)((JMenuItem)comp).getAction()).updateAction(context);
      }
    }
  }

  /** Where comp goes among the components of parent: after every one that does not sort after it. */
  static int insertionIndex(Container parent, JComponent comp) {
    float section = value(comp, SECTION);
    float weight = value(comp, WEIGHT);
    Component[] children = parent.getComponents();
    for (int i = 0; i < children.length; i++) {
      float s = value(children[i], SECTION);
      float w = value(children[i], WEIGHT);
      if (s > section || (s == section && w > weight)) {
        return i;
      }
    }
    return children.length;
  }

  private static float value(Component comp, String key) {
    if (comp instanceof JComponent) {
      Object value = ((JComponent)comp).getClientProperty(key);
      if (value instanceof Float) {
        return ((Float)value).floatValue();
      }
    }
    return 0f;
  }
}
