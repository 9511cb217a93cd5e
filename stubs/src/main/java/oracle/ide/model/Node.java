/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.model;

import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Icon;
import javax.swing.UIManager;

import oracle.ide.Ide;
import oracle.ide.net.URLFileSystem;

/**
 * A document of the IDE at a URL. NodeFactory keeps one node per URL: a node registers itself
 * under its URL when the URL is set, unless another node already has it.
 */
public class Node implements Element, Locatable {
  private URL _url;
  private boolean _dirty;
  private final List<NodeListener> _nodeListeners = new CopyOnWriteArrayList<NodeListener>();

  public Node() {
  }

  public Node(URL url) {
    setURL(url);
  }

  public URL getURL() {
    return _url;
  }

  /** Points the node at another URL; the file itself is not touched. */
  public void setURL(URL url) {
    URL old = _url;
    _url = url;
    NodeFactory.urlChanged(this, old, url);
  }

  public String getShortLabel() {
    return _url == null ? "" : URLFileSystem.getFileName(_url);
  }

  public String getLongLabel() {
    return _url == null ? "" : URLFileSystem.getPlatformPathName(_url);
  }

  public Icon getIcon() {
    return UIManager.getIcon("FileView.fileIcon");
  }

  public Attributes getAttributes() {
    return new Attributes(0);
  }

  public Object getData() {
    return this;
  }

  public String toString() {
    return getShortLabel();
  }

  public boolean isReadOnly() {
    return _url != null && URLFileSystem.isReadOnly(_url);
  }

  public boolean isDirty() {
    return _dirty;
  }

  public void markDirty(boolean dirty) {
    _dirty = dirty;
  }

  /** Writes the node to its URL and marks it clean. A plain node has no content of its own. */
  public void save() throws IOException {
    markDirty(false);
  }

  /**
   * Deletes the file, forgets the node in NodeFactory and takes it out of every project of the
   * open workspaces.
   */
  public void delete() throws IOException {
    if (_url != null && URLFileSystem.exists(_url) && !URLFileSystem.delete(_url)) {
      throw new IOException("Cannot delete " + URLFileSystem.getPlatformPathName(_url));
    }
    NodeFactory.forget(this);
    for (Iterator<Workspace> workspaces = Ide.getWorkspaces().getChildren(); workspaces.hasNext();) {
      for (Iterator<Project> projects = workspaces.next().getChildren(); projects.hasNext();) {
        projects.next().remove(this);
      }
    }
    markDirty(false);
  }

  public void addNodeListener(NodeListener listener) {
    _nodeListeners.add(listener);
  }

  public void removeNodeListener(NodeListener listener) {
    _nodeListeners.remove(listener);
  }

  /** Tells the node's observers about a change. This stand-in has no observers besides listeners. */
  public void notifyObservers(Object source, UpdateMessage message) {
  }
}
