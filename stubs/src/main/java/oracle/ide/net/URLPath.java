/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.net;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** An ordered list of directory URLs, such as a source path. */
public class URLPath implements Iterable<URL> {
  private final List<URL> _entries = new ArrayList<URL>();

  public URLPath(URL... entries) {
    for (URL entry : entries) {
      addEntry(entry);
    }
  }

  private void addEntry(URL entry) {
    if (entry != null && !_entries.contains(entry)) {
      _entries.add(entry);
    }
  }

  /** Appends the entries of another path that this one lacks. */
  public void add(URLPath path) {
    if (path != null) {
      for (URL entry : path._entries) {
        addEntry(entry);
      }
    }
  }

  public URL[] getEntries() {
    return _entries.toArray(new URL[_entries.size()]);
  }

  public Iterator<URL> iterator() {
    return new ArrayList<URL>(_entries).iterator();
  }

  /** The entry with the longest path that is or holds the URL; null if none does. */
  public URL getLongestMatchingEntry(URL url) {
    URL ret = null;
    for (URL entry : _entries) {
      if (URLFileSystem.isBaseURLFor(entry, url)
          && (ret == null || URLFileSystem.getPath(entry).length() > URLFileSystem.getPath(ret).length())) {
        ret = entry;
      }
    }
    return ret;
  }

  /**
   * The path of the URL below its longest matching entry, '/' separated, e.g. "com/x/A.java";
   * a directory URL keeps its trailing '/' ("com/x/", which callers turn into "com.x." and trim);
   * null when no entry holds it.
   */
  public String toRelativePath(URL url) {
    URL entry = getLongestMatchingEntry(url);
    if (entry == null) {
      return null;
    }
    return URLFileSystem.toRelativeSpec(url, entry);
  }
}
