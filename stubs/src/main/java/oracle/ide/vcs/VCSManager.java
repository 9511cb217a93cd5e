/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.vcs;

import java.net.URL;

/** Version control of the IDE. No version control system is set up in this stand-in. */
public final class VCSManager {
  private static final VCSManager _instance = new VCSManager();

  private VCSManager() {
  }

  public static VCSManager getVCSManager() {
    return _instance;
  }

  public boolean isVersioned(URL url) {
    return false;
  }

  public boolean canCheckOut(URL url) {
    return false;
  }
}
