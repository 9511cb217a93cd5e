/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.jdeveloper.model;

import java.net.URL;

import oracle.ide.Context;
import oracle.ide.model.ContentSet;
import oracle.ide.model.Project;
import oracle.ide.model.ProjectContent;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.ide.net.URLPath;

/**
 * A project's Java paths. Its source path is the root folders of the project's content; there
 * are no library sources.
 */
public class PathsConfiguration
{
  private final Project _project;

  private PathsConfiguration(Project project)
  {
    _project = project;
  }

  public static PathsConfiguration getInstance(Project project)
  {
    return new PathsConfiguration(project);
  }

  public ContentSet getJavaContentSet()
  {
    return ProjectContent.getInstance(_project).getAllContents();
  }

  public URLPath getProjectSourcePath()
  {
    return ProjectContent.getInstance(_project).getJavaRootDirs();
  }

  /**
   * The project's source path followed by its libraries' (none here).
   */
  public URLPath getSourcePath()
  {
    return getProjectSourcePath();
  }

  /**
   * The folder of the package (relative path, '/'-separated) in the context's project: the first
   * source root that already has it, else the first source root. Null when the project has no
   * source root.
   */
  public static URL getURLForPackage(String packagePath, Context context)
  {
    URL first = null;
    for (URL root : getInstance(context.getProject()).getProjectSourcePath())
    {
      URL packageUrl = URLFactory.newDirURL(root, packagePath);
      if (URLFileSystem.exists(packageUrl))
        return packageUrl;
      if (first == null)
        first = packageUrl;
    }
    return first;
  }
}
