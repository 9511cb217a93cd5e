/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.jdeveloper.model;

import java.net.URL;

import oracle.ide.model.Project;

/**
 * A project's Java settings. Projects here are not compiled, so there is no output directory.
 */
public class JavaProject
{
  private final Project _project;

  private JavaProject(Project project)
  {
    _project = project;
  }

  public static JavaProject getInstance(Project project)
  {
    return new JavaProject(project);
  }

  /**
   * The folder compiled classes go to; null, since nothing is compiled.
   */
  public URL getOutputDirectory()
  {
    return null;
  }
}
