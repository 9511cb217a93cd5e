/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.jdeveloper.sourcecolors.addin;

import oracle.ide.Addin;

/**
 * The addin of the "export source as HTML" feature. That feature is not part of this host, so
 * initializing it adds nothing.
 */
public class ExportToHTMLAddin implements Addin {
  public ExportToHTMLAddin() {
  }

  public void initialize() {
  }
}
