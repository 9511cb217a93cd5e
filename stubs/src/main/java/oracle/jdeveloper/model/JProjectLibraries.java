/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.jdeveloper.model;

import oracle.ide.model.Project;
import oracle.ide.net.URLPath;
import oracle.jdeveloper.library.JLibrary;
import oracle.jdeveloper.library.Library;

/**
 * The libraries a project uses.
 */
public class JProjectLibraries
{
  private final Project _project;

  private JProjectLibraries(Project project)
  {
    _project = project;
  }

  public static JProjectLibraries getInstance(Project project)
  {
    return new JProjectLibraries(project);
  }

  /**
   * The JDK the project builds with: the running one, whose sources this host does not have.
   */
  public Library getJDK()
  {
    return new Library(new URLPath());
  }

  /**
   * The other libraries; projects here use none.
   */
  public JLibrary[] getLibraries()
  {
    return new JLibrary[0];
  }
}
