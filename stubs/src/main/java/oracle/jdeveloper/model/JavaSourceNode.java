/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.jdeveloper.model;

import java.net.URL;

import oracle.ide.model.Project;
import oracle.ide.model.TextNode;
import oracle.ide.net.URLPath;

/**
 * A Java source file of a project.
 */
public class JavaSourceNode extends TextNode
{
  public JavaSourceNode()
  {
  }

  public JavaSourceNode(URL url)
  {
    super(url);
  }

  /**
   * The package the file's folder stands for below the project's source path ("" for the
   * default package), or null when the file is not under it.
   */
  public String getPackage(Project project)
  {
    URL url = getURL();
    URLPath sourcePath = PathsConfiguration.getInstance(project).getProjectSourcePath();
    String relativePath = url == null ? null : sourcePath.toRelativePath(url);
    if (relativePath == null)
      return null;
    int slash = relativePath.lastIndexOf('/');
    return slash < 0 ? "" : relativePath.substring(0, slash).replace('/', '.');
  }
}
