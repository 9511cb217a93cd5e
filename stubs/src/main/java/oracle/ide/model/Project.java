/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.model;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.UIManager;

import oracle.ide.net.URLFileSystem;

/**
 * A project: a node holding the nodes of its files. Its URL may be the folder of its sources,
 * which ProjectContent then takes as the source root.
 */
public class Project extends Node implements Folder {
  private final List<Node> _children = new ArrayList<Node>();

  public Project() {
  }

  public Project(URL url) {
    super(url);
  }

  public Icon getIcon() {
    return UIManager.getIcon("FileView.directoryIcon");
  }

  /** Adds the node unless the project already holds a node of the same URL. */
  public synchronized void add(Node node) {
    if (!containsChild(node)) {
      _children.add(node);
    }
  }

  synchronized void remove(Node node) {
    _children.remove(node);
  }

  /** True for the node itself or another node of the same URL. */
  public synchronized boolean containsChild(Node node) {
    if (node == null) {
      return false;
    }
    for (Node child : _children) {
      if (child == node || (node.getURL() != null && URLFileSystem.equals(node.getURL(), child.getURL()))) {
        return true;
      }
    }
    return false;
  }

  public synchronized Iterator<Node> getChildren() {
    return new ArrayList<Node>(_children).iterator();
  }

  public boolean canRemove(Element element) {
    return element instanceof Node && containsChild((Node)element);
  }
}
