/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.jdeveloper.runner;

import java.net.URL;

import oracle.ide.model.Project;
import oracle.ide.model.Workspace;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.ide.net.URLPath;
import oracle.jdeveloper.model.PathsConfiguration;

/**
 * Finds the source files that the debugger's locations name.
 */
public class Source {
  private Source() {
  }

  /**
   * Returns the existing file of the given name in the given package (dotted, empty for the
   * default package) under the first of the project's source roots that has it, or null. The
   * workspace is the one the project belongs to.
   */
  public static URL findSourceFile(Workspace workspace, Project project, String packageName,
                                   String fileName) {
    if (project == null || fileName == null) {
      return null;
    }
    String relative = packageName == null || packageName.length() == 0 ?
      fileName : packageName.replace('.', '/') + '/' + fileName;
    URLPath sourcePath = PathsConfiguration.getInstance(project).getProjectSourcePath();
    for (URL root : sourcePath.getEntries()) {
      URL url = URLFactory.newURL(root, relative);
      if (url != null && URLFileSystem.exists(url)) {
        return url;
      }
    }
    return null;
  }
}
