/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.todo;

import java.net.URL;

/** A task with a message and a priority, placed at a line of a file. */
public abstract class AbstractToDoItem implements ToDoItem {
  private final String _message;
  private final int _priority;
  private URL _url;
  private int _line;

  protected AbstractToDoItem(String message, int priority) {
    _message = message;
    _priority = priority;
  }

  public void setURL(URL url) {
    _url = url;
  }

  public void setLine(int line) {
    _line = line;
  }

  /** e.g. "A.java:12: rename the callers" */
  public String toString() {
    String file = _url == null ? "" : _url.getPath().substring(_url.getPath().lastIndexOf('/') + 1) + ":" + _line + ": ";
    return file + _message;
  }
}
