/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.net;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Makes file: URLs. Directory URLs end with '/'; URLs are built as File.toURI() builds them
 * (absolute path, special characters escaped).
 */
public final class URLFactory {
  private URLFactory() {
  }

  public static URL newFileURL(File file) {
    return fromPath(file.getAbsolutePath().replace(File.separatorChar, '/'), false);
  }

  /** A file URL for a platform path. */
  public static URL newFileURL(String path) {
    return newFileURL(new File(path));
  }

  /** A directory URL for a platform path. */
  public static URL newDirURL(String path) {
    return fromPath(new File(path).getAbsolutePath().replace(File.separatorChar, '/'), true);
  }

  /** The directory at relativePath ('/' separators) below the directory base. */
  public static URL newDirURL(URL base, String relativePath) {
    return fromPath(childPath(base, relativePath), true);
  }

  /** The URL at relativePath ('/' separators) below the directory base. */
  public static URL newURL(URL base, String relativePath) {
    return fromPath(childPath(base, relativePath), relativePath.endsWith("/"));
  }

  private static String childPath(URL base, String relativePath) {
    String path = URLFileSystem.getPath(base);
    if (!path.endsWith("/")) {
      path += "/";
    }
    String rel = relativePath.replace('\\', '/');
    while (rel.startsWith("/")) {
      rel = rel.substring(1);
    }
    return path + rel;
  }

  private static URL fromPath(String path, boolean directory) {
    if (!path.startsWith("/")) {
      path = "/" + path;
    }
    if (directory && !path.endsWith("/")) {
      path += "/";
    }
    if (!directory) {
      while (path.length() > 1 && path.endsWith("/")) {
        path = path.substring(0, path.length() - 1);
      }
    }
    try {
      return new URI("file", null, path, null).normalize().toURL();
    } catch (URISyntaxException | MalformedURLException e) {
      throw new IllegalArgumentException(path, e);
    }
  }
}
