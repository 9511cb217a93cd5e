/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.config;

import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import oracle.ide.net.URLFileSystem;

/** Names of files that the IDE leaves alone everywhere, such as version control folders. */
public final class GlobalIgnoreList {
  private static final Set<String> _names =
    new HashSet<String>(Arrays.asList("CVS", ".svn", ".git", ".hg", ".bzr", ".DS_Store"));

  private GlobalIgnoreList() {
  }

  public static boolean isGloballyIgnored(URL url) {
    return url != null && _names.contains(URLFileSystem.getFileName(url));
  }
}
