/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.model;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A workspace: a node holding projects. */
public class Workspace extends Node implements Folder {
  private final List<Project> _projects = new ArrayList<Project>();

  public Workspace() {
  }

  public Workspace(URL url) {
    super(url);
  }

  public synchronized void add(Project project) {
    if (!_projects.contains(project)) {
      _projects.add(project);
    }
  }

  /** The projects, in the order they were added. */
  public synchronized Iterator<Project> getChildren() {
    return new ArrayList<Project>(_projects).iterator();
  }

  public synchronized boolean canRemove(Element element) {
    return _projects.contains(element);
  }
}
