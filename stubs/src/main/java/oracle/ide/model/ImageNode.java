/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.model;

import java.net.URL;

/** A node for an image file. */
public class ImageNode extends Node {
  public ImageNode() {
  }

  public ImageNode(URL url) {
    super(url);
  }

  public Attributes getAttributes() {
    return new Attributes(ElementAttributes.RENAMEABLE);
  }
}
