/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.index;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.ide.model.ContentSet;
import oracle.ide.model.Project;
import oracle.ide.net.URLPath;
import oracle.jdeveloper.model.PathsConfiguration;

/**
 * Hands out the indexes of a project's files.
 */
public class IndexManager
{
  private static final IndexManager INSTANCE = new IndexManager();

  public static IndexManager getIndexManager()
  {
    return INSTANCE;
  }

  /**
   * The project's source path.
   */
  public Index getIndex(Project project)
  {
    List<URL> roots = new ArrayList<URL>();
    URLPath sourcePath = PathsConfiguration.getInstance(project).getProjectSourcePath();
    if (sourcePath != null)
    {
      for (URL url : sourcePath)
        roots.add(url);
    }
    return new Index(roots, url -> true);
  }

  /**
   * The files below one directory, or the one file.
   */
  public Index getIndex(Project project, URL url)
  {
    return new Index(Collections.singletonList(url), member -> true);
  }

  /**
   * The members of a content set.
   */
  public Index getIndex(Project project, ContentSet contentSet)
  {
    List<URL> roots = new ArrayList<URL>(contentSet.getAllRootDirs());
    return new Index(roots, contentSet::canHaveMember);
  }
}
