/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.model;

import java.util.EventObject;

/** An event about a node; the node is the source. */
public class NodeEvent extends EventObject {
  public NodeEvent(Node node) {
    super(node);
  }
}
