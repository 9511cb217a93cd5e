/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.cmd;

import java.net.URL;

import oracle.ide.Context;
import oracle.ide.model.Folder;
import oracle.ide.model.Node;

/**
 * Rename notices for the observers of projects and nodes. This stand-in keeps no observers, so
 * the fire methods return without effect.
 */
public final class RenameMessage {
  private RenameMessage() {
  }

  public static void firePreChildRenamed(Folder folder, Context context) {
  }

  public static void fireObjectRenamed(Node node, URL oldURL, Context context) {
  }

  public static void fireChildRenamed(Folder folder, URL oldURL, Node child, Context context) {
  }
}
