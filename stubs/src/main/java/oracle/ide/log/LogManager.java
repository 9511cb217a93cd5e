/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.log;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The pages of the log window. There is always a Messages page, so a page is always selected.
 * Listeners are told after every change of the pages or of the selection.
 */
public class LogManager implements LogOwner {
  private static final LogManager INSTANCE = new LogManager();

  private final List<LogPage> _pages = new ArrayList<LogPage>();
  private final List<ChangeListener> _listeners = new ArrayList<ChangeListener>();
  private LogPage _selectedPage;

  private LogManager() {
    showPage(new MessagePage());
  }

  public static LogManager getLogManager() {
    return INSTANCE;
  }

  public synchronized LogPage[] getPages() {
    return _pages.toArray(new LogPage[_pages.size()]);
  }

  public synchronized LogPage getSelectedPage() {
    return _selectedPage;
  }

  /** Adds the page if it is not there yet, and selects it. */
  public void showPage(LogPage page) {
    synchronized (this) {
      if (!_pages.contains(page)) {
        _pages.add(page);
        page.setOwner(this);
      }
      _selectedPage = page;
    }
    fireChanged();
  }

  /** Removes the page; the Messages page stays. */
  public void removePage(LogPage page) {
    synchronized (this) {
      if (page instanceof MessagePage || !_pages.remove(page)) {
        return;
      }
      if (_selectedPage == page) {
        _selectedPage = _pages.get(_pages.size() - 1);
      }
    }
    page.setOwner(null);
    fireChanged();
  }

  public void addChangeListener(ChangeListener listener) {
    synchronized (_listeners) {
      _listeners.add(listener);
    }
  }

  private void fireChanged() {
    List<ChangeListener> listeners;
    synchronized (_listeners) {
      listeners = new ArrayList<ChangeListener>(_listeners);
    }
    ChangeEvent event = new ChangeEvent(this);
    for (ChangeListener listener : listeners) {
      listener.stateChanged(event);
    }
  }

  /** The page of plain messages. */
  private static final class MessagePage extends LogPage {
    private final JTextArea _text = new JTextArea();
    private final JScrollPane _gui = new JScrollPane(_text);

    MessagePage() {
      super("Messages");
      _text.setEditable(false);
    }

    public Component getGUI() {
      return _gui;
    }
  }
}
