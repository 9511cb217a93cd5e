/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.model;

import java.net.URL;
import java.util.Arrays;
import java.util.List;

import oracle.ide.net.URLPath;

/** The files under a set of root directories. */
public class ContentSet {
  private final URLPath _rootDirs;

  public ContentSet(URLPath rootDirs) {
    _rootDirs = rootDirs;
  }

  public List<URL> getAllRootDirs() {
    return Arrays.asList(_rootDirs.getEntries());
  }

  public boolean canHaveMember(URL url) {
    return _rootDirs.getLongestMatchingEntry(url) != null;
  }

  /** The path of the URL below its root, with '/' separators; null when no root holds it. */
  public String toRelativePath(URL url) {
    return _rootDirs.toRelativePath(url);
  }
}
