/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.model;

import java.net.URL;

import oracle.ide.net.URLFileSystem;
import oracle.ide.net.URLPath;

/**
 * The content of a project. In this stand-in a project has one content set, its Java sources,
 * whose root is the project's URL when that is a folder, else the folder the project file is in.
 */
public class ProjectContent {
  static final String JAVA_CONTENT_KEY = "JavaContent";

  private static final ContentSetProvider[] _providers = {
    new ContentSetProvider(JAVA_CONTENT_KEY, true)
  };

  private final Project _project;

  private ProjectContent(Project project) {
    _project = project;
  }

  public static ProjectContent getInstance(Project project) {
    return new ProjectContent(project);
  }

  public static ContentSetProvider[] getContentSetProviders() {
    return _providers.clone();
  }

  public URLPath getJavaRootDirs() {
    URL url = _project == null ? null : _project.getURL();
    if (url == null) {
      return new URLPath();
    }
    if (!URLFileSystem.isDirectory(url)) {
      url = URLFileSystem.getParent(url);
    }
    return url == null ? new URLPath() : new URLPath(url);
  }

  public ContentSet getAllContents() {
    return new ContentSet(getJavaRootDirs());
  }
}
