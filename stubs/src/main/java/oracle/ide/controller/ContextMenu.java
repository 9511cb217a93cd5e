/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.controller;

import java.awt.Component;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import oracle.ide.Context;

/**
 * A right-click menu. Each time it shows, it is emptied, its listeners fill it for the context,
 * and the IdeActions of its items are updated against that context.
 */
public class ContextMenu {
  private final JPopupMenu _popup = new JPopupMenu();
  private final List<ContextMenuListener> _listeners =
    new CopyOnWriteArrayList<ContextMenuListener>();
  private Context _context;

  public ContextMenu() {
    _popup.addPopupMenuListener(new PopupMenuListener() {
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
      }

      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        for (ContextMenuListener listener : _listeners) {
          listener.menuWillHide(ContextMenu.this);
        }
      }

      public void popupMenuCanceled(PopupMenuEvent e) {
      }
    });
  }

  /** The popup menu this context menu fills. */
  public JPopupMenu getPopupMenu() {
    return _popup;
  }

  /** The context the menu is showing for. */
  public Context getContext() {
    return _context;
  }

  public void addContextMenuListener(ContextMenuListener listener) {
    _listeners.add(listener);
  }

  public JMenuItem createMenuItem(IdeAction action) {
    return new JMenuItem(action);
  }

  /** An empty submenu; an '&' in the label is shown as is, the mnemonic is given apart. */
  public JMenu createSubMenu(String label, Integer mnemonic, float weight) {
    JMenu menu = new JMenu(label);
    if (mnemonic != null) {
      menu.setMnemonic(mnemonic.intValue());
    }
    menu.putClientProperty(Menubar.WEIGHT, Float.valueOf(weight));
    return menu;
  }

  /** Adds an item in the given section; sections and weights order the items. */
  public void add(JMenuItem item, float section) {
    item.putClientProperty(Menubar.SECTION, Float.valueOf(section));
    _popup.add(item, Menubar.insertionIndex(_popup, item));
  }

  /** Adds an item or separator at the end. */
  public void add(Component component) {
    _popup.add(component);
  }

  public int getMenuCount() {
    return _popup.getComponentCount();
  }

  /**
   * Fills the menu for the context and shows it at x, y in the invoker. Nothing shows when no
   * listener added anything.
   */
  public void show(Context context, Component invoker, int x, int y) {
    _popup.setVisible(false);
    _popup.removeAll();
    _context = context;
    for (ContextMenuListener listener : _listeners) {
      listener.menuWillShow(this);
    }
    for (Component component : _popup.getComponents()) {
      if (component instanceof AbstractButton
          && ((AbstractButton)component).getAction() instanceof IdeAction) {
        ((IdeAction)((AbstractButton)component).getAction()).updateAction(context);
      }
    }
    if (_popup.getComponentCount() > 0) {
      _popup.show(invoker, x, y);
    }
  }
}
