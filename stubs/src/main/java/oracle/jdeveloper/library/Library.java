/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.jdeveloper.library;

import oracle.ide.net.URLPath;

/**
 * A library with the path of its sources.
 */
public class Library implements JLibrary {
  private final URLPath _sourcePath;

  public Library(URLPath sourcePath) {
    _sourcePath = sourcePath != null ? sourcePath : new URLPath();
  }

  public URLPath getSourcePath() {
    return _sourcePath;
  }
}
