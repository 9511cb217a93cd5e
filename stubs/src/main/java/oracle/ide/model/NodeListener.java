/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.model;

import java.util.EventListener;

/** Adapter for node events; subclasses override what they need. */
public class NodeListener implements EventListener {
  public void nodeReverted(NodeEvent nodeEvent) {
  }
}
