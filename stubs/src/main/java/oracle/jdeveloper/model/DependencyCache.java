/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.jdeveloper.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import oracle.ide.Context;
import oracle.ide.model.Project;
import oracle.ide.model.Workspace;

/**
 * Knows which projects depend on which classes. No dependencies are recorded here, so every
 * project of the workspace counts as a possible user.
 */
public class DependencyCache
{
  private static final DependencyCache INSTANCE = new DependencyCache();

  public static DependencyCache getInstance(Context context)
  {
    return INSTANCE;
  }

  /**
   * The projects that may use any of the classes: all projects of the context's workspace, or
   * the context's project when there is no workspace.
   */
  public Collection<Project> getProjectsUsing(Context context, String[] fqClassNames)
    throws InterruptedException
  {
    Collection<Project> projects = new ArrayList<Project>();
    Workspace workspace = context.getWorkspace();
    if (workspace != null)
    {
      for (Iterator<Project> i = workspace.getChildren(); i.hasNext(); )
        projects.add(i.next());
    }
    else if (context.getProject() != null)
    {
      projects.add(context.getProject());
    }
    return projects;
  }
}
