/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.model;

import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.jdeveloper.model.JavaSourceNode;

/** Keeps the one node of each URL and makes new nodes by file type. */
public final class NodeFactory {
  private static final Map<URL, Node> _nodes = new HashMap<URL, Node>();

  private NodeFactory() {
  }

  public static synchronized Node find(URL url) {
    return url == null ? null : _nodes.get(url);
  }

  /** The node of the URL; a new one is made (without reading the file yet) if there is none. */
  public static synchronized Node findOrCreate(URL url) throws IllegalAccessException, InstantiationException {
    if (url == null) {
      return null;
    }
    Node node = _nodes.get(url);
    if (node == null) {
      node = create(url);
      node.setURL(url);
    }
    return node;
  }

  private static Node create(URL url) {
    String name = URLFileSystem.getFileName(url).toLowerCase(Locale.ROOT);
    if (URLFileSystem.isDirectory(url)) {
      return new Node();
    }
    if (name.endsWith(".java")) {
      return new JavaSourceNode();
    }
    if (name.endsWith(".gif") || name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")) {
      return new ImageNode();
    }
    return new TextNode();
  }

  /** Called by Node.setURL: moves the node to its new URL unless another node holds that URL. */
  static synchronized void urlChanged(Node node, URL oldURL, URL newURL) {
    if (oldURL != null && _nodes.get(oldURL) == node) {
      _nodes.remove(oldURL);
    }
    if (newURL != null && !_nodes.containsKey(newURL)) {
      _nodes.put(newURL, node);
    }
  }

  /** Called by URLFileSystem when a file or directory is renamed: its nodes follow it. */
  public static void renamed(URL from, URL to) {
    Map<Node, URL> moved = new HashMap<Node, URL>();
    synchronized (NodeFactory.class) {
      for (Map.Entry<URL, Node> entry : _nodes.entrySet()) {
        String below = URLFileSystem.toRelativeSpec(entry.getKey(), from);
        if (below != null) {
          moved.put(entry.getValue(), below.isEmpty() ? to : URLFactory.newURL(URLFactory.newDirURL(to, ""), below));
        }
      }
    }
    for (Map.Entry<Node, URL> entry : moved.entrySet()) {
      entry.getKey().setURL(entry.getValue());
    }
  }

  /** Called by Node.delete. */
  static synchronized void forget(Node node) {
    URL url = node.getURL();
    if (url != null && _nodes.get(url) == node) {
      _nodes.remove(url);
    }
  }
}
