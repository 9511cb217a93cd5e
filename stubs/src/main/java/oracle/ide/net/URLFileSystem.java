/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.net;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import oracle.ide.model.NodeFactory;

/** File operations over file: URLs, done on the local disk. */
public final class URLFileSystem {
  private URLFileSystem() {
  }

  private static File toFile(URL url) {
    try {
      return new File(url.toURI());
    } catch (URISyntaxException | IllegalArgumentException e) {
      return new File(url.getPath());
    }
  }

  private static URL toURL(File file, boolean directory) {
    return directory ? URLFactory.newDirURL(file.getPath()) : URLFactory.newFileURL(file);
  }

  public static boolean exists(URL url) {
    return url != null && toFile(url).exists();
  }

  public static boolean isDirectory(URL url) {
    return url != null && toFile(url).isDirectory();
  }

  /** True for an existing file that cannot be written. */
  public static boolean isReadOnly(URL url) {
    File file = toFile(url);
    return file.exists() && !file.canWrite();
  }

  public static boolean setReadOnly(URL url, boolean readOnly) {
    return toFile(url).setWritable(!readOnly);
  }

  /** Deletes a file or an empty directory. */
  public static boolean delete(URL url) {
    return toFile(url).delete();
  }

  public static boolean mkdir(URL url) {
    return toFile(url).mkdir();
  }

  public static boolean mkdirs(URL url) {
    return toFile(url).mkdirs();
  }

  public static boolean renameTo(URL from, URL to) {
    try {
      renameEx(from, to);
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  public static void renameEx(URL from, URL to) throws IOException {
    File source = toFile(from);
    File target = toFile(to);
    if (!source.exists()) {
      throw new IOException("No such file: " + source);
    }
    if (target.exists() && !isSameFile(source, target)) {
      throw new IOException("File exists: " + target);
    }
    Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    NodeFactory.renamed(from, to);
  }

  /** Copies a file, replacing the target and making its missing directories. */
  public static void copy(URL from, URL to) throws IOException {
    File target = toFile(to);
    File parent = target.getParentFile();
    if (parent != null) {
      parent.mkdirs();
    }
    Files.copy(toFile(from).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  /** The children of a directory, sorted by name; directories as directory URLs. Null for a file. */
  public static URL[] list(URL url) {
    File[] files = toFile(url).listFiles();
    if (files == null) {
      return null;
    }
    Arrays.sort(files);
    URL[] ret = new URL[files.length];
    for (int i = 0; i < files.length; i++) {
      ret[i] = toURL(files[i], files[i].isDirectory());
    }
    return ret;
  }

  /** The last name of the path, e.g. "A.java" or "pkg" for "pkg/". */
  public static String getFileName(URL url) {
    String path = getPath(url);
    while (path.length() > 1 && path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }
    return path.substring(path.lastIndexOf('/') + 1);
  }

  /** The file name without its extension. */
  public static String getName(URL url) {
    String name = getFileName(url);
    int dot = name.lastIndexOf('.');
    return dot > 0 ? name.substring(0, dot) : name;
  }

  /** The directory URL of the parent, or null for the root. */
  public static URL getParent(URL url) {
    File parent = toFile(url).getParentFile();
    return parent == null ? null : toURL(parent, true);
  }

  /** The decoded path of the URL with '/' separators. */
  public static String getPath(URL url) {
    try {
      return url.toURI().getPath();
    } catch (URISyntaxException e) {
      return url.getPath();
    }
  }

  /** The path in the form of the platform, e.g. /tmp/p/A.java. */
  public static String getPlatformPathName(URL url) {
    return toFile(url).getPath();
  }

  public static URL canonicalize(URL url) {
    File file = toFile(url);
    try {
      file = file.getCanonicalFile();
    } catch (IOException e) {
      file = file.getAbsoluteFile();
    }
    return toURL(file, getPath(url).endsWith("/") || file.isDirectory());
  }

  /** True when both URLs name the same file. */
  public static boolean equals(URL a, URL b) {
    if (a == null || b == null) {
      return a == b;
    }
    return a.equals(b) || isSameFile(toFile(a), toFile(b));
  }

  private static boolean isSameFile(File a, File b) {
    try {
      return a.getCanonicalFile().equals(b.getCanonicalFile());
    } catch (IOException e) {
      return a.getAbsoluteFile().equals(b.getAbsoluteFile());
    }
  }

  /** True when url is base itself or lies below the directory base. */
  public static boolean isBaseURLFor(URL base, URL url) {
    String basePath = getPath(base);
    String path = getPath(url);
    if (!basePath.endsWith("/")) {
      basePath += "/";
    }
    return (path.endsWith("/") ? path : path + "/").startsWith(basePath);
  }

  /** The path of url below the directory base, with '/' separators; null when not below it. */
  public static String toRelativeSpec(URL url, URL base) {
    if (!isBaseURLFor(base, url)) {
      return null;
    }
    String basePath = getPath(base);
    if (!basePath.endsWith("/")) {
      basePath += "/";
    }
    String path = getPath(url);
    return path.length() <= basePath.length() ? "" : path.substring(basePath.length());
  }
}
