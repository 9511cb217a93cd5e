/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.model;

import java.net.URL;

/** An element that lives at a URL. */
public interface Locatable {
  URL getURL();
}
