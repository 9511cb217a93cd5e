/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.todo;

import java.awt.BorderLayout;
import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;

import oracle.ide.Ide;

/** The task list: items are kept in a list model, shown in a plain window on request. */
public final class ToDoManager {
  private static final ToDoManager _instance = new ToDoManager();

  private final DefaultListModel<ToDoItem> _items = new DefaultListModel<ToDoItem>();
  private JFrame _window;

  private ToDoManager() {
  }

  public static ToDoManager getToDoManager() {
    return _instance;
  }

  /** A new item, not yet in the list; the third argument (the item's owner) is not used here. */
  public ToDoItem createToDoItem(String message, int priority, Object owner) {
    return new AbstractToDoItem(message, priority) {
    };
  }

  public synchronized void add(ToDoItem[] items) {
    for (ToDoItem item : Arrays.asList(items)) {
      _items.addElement(item);
    }
  }

  public synchronized void setWindowVisible(boolean visible) {
    if (_window == null) {
      if (!visible) {
        return;
      }
      _window = new JFrame("Tasks");
      _window.getContentPane().add(new JScrollPane(new JList<ToDoItem>(_items)), BorderLayout.CENTER);
      _window.setSize(500, 300);
      _window.setLocationRelativeTo(Ide.getMainWindow());
    }
    _window.setVisible(visible);
  }
}
