/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide;

import oracle.ide.model.Element;
import oracle.ide.model.Node;
import oracle.ide.model.Project;
import oracle.ide.model.Workspace;
import oracle.ide.view.View;

/** What an action works on: workspace, project, node, element, view and selection. */
public class Context {
  private Workspace _workspace;
  private Project _project;
  private Node _node;
  private Element _element;
  private View _view;
  private Element[] _selection = new Element[0];

  public Context() {
  }

  public Context(Workspace workspace, Project project) {
    _workspace = workspace;
    _project = project;
  }

  /** A copy of another context; later changes to either do not show in the other. */
  public Context(Context context) {
    if (context != null) {
      _workspace = context._workspace;
      _project = context._project;
      _node = context._node;
      _element = context._element;
      _view = context._view;
      _selection = context._selection.clone();
    }
  }

  /** A context of the active workspace and project. */
  public static Context newIdeContext() {
    return new Context(Ide.getActiveWorkspace(), Ide.getActiveProject());
  }

  public Workspace getWorkspace() {
    return _workspace;
  }

  public void setWorkspace(Workspace workspace) {
    _workspace = workspace;
  }

  public Project getProject() {
    return _project;
  }

  public void setProject(Project project) {
    _project = project;
  }

  public Node getNode() {
    return _node;
  }

  public void setNode(Node node) {
    _node = node;
  }

  public Element getElement() {
    return _element;
  }

  public void setElement(Element element) {
    _element = element;
  }

  public View getView() {
    return _view;
  }

  public void setView(View view) {
    _view = view;
  }

  /** The selected elements; never null. */
  public Element[] getSelection() {
    return _selection.clone();
  }

  public void setSelection(Element[] selection) {
    _selection = selection == null ? new Element[0] : selection.clone();
  }
}
