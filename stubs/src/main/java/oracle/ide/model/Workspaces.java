/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.ide.Context;

/** The open workspaces (Ide.getWorkspaces()). */
public class Workspaces {
  private final List<Workspace> _workspaces = new ArrayList<Workspace>();

  public Workspaces() {
  }

  public synchronized void add(Workspace workspace) {
    if (!_workspaces.contains(workspace)) {
      _workspaces.add(workspace);
    }
  }

  public synchronized Iterator<Workspace> getChildren() {
    return new ArrayList<Workspace>(_workspaces).iterator();
  }

  /**
   * The folder that holds the element: the context's project for one of its nodes, the
   * context's workspace for one of its projects; null otherwise.
   */
  public static Folder findOwner(Element element, Context context) {
    Project project = context.getProject();
    if (project != null && project.canRemove(element)) {
      return project;
    }
    Workspace workspace = context.getWorkspace();
    if (workspace != null && workspace.canRemove(element)) {
      return workspace;
    }
    return null;
  }
}
