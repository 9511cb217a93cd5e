/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.net;

import java.net.URL;

/** Accepts or rejects URLs, e.g. for a URLChooser. */
public interface URLFilter {
  boolean accept(URL url);
}
