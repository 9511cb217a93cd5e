/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.editor;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import oracle.ide.Context;
import oracle.ide.controller.ContextMenu;
import oracle.ide.model.Node;
import oracle.ide.view.View;

/**
 * Opens editors and keeps the open ones. One editor of a class is kept per node: opening the node
 * again brings that editor back. The opened editor becomes the active view, and listeners get an
 * "activeEditor" property change so the window can show it.
 */
public class EditorManager {
  private static final EditorManager INSTANCE = new EditorManager();

  private final List<Editor> _editors = new ArrayList<Editor>();
  private final ContextMenu _contextMenu = new ContextMenu();
  private final PropertyChangeSupport _changes = new PropertyChangeSupport(this);

  public static EditorManager getEditorManager() {
    return INSTANCE;
  }

  /** The right-click menu of the editors. */
  public ContextMenu getContextMenu() {
    return _contextMenu;
  }

  public synchronized List<Editor> getAllEditors() {
    return new ArrayList<Editor>(_editors);
  }

  public Editor openEditorInFrame(Class<? extends Editor> editorClass, Context context) {
    return openEditor(new OpenEditorOptions(context, editorClass));
  }

  /**
   * Opens the options' node in an editor of the options' class. A new editor gets a copy of the
   * context whose view is the editor itself.
   */
  public Editor openEditor(OpenEditorOptions options) {
    Class<? extends Editor> editorClass = options.getEditorClass();
    Context context = options.getContext();
    Node node = context != null ? context.getNode() : null;
    Editor editor = null;
    synchronized (this) {
      for (Editor open : _editors) {
        Context openContext = open.getContext();
        if (open.getClass() == editorClass && node != null && openContext != null
            && node.equals(openContext.getNode())) {
          editor = open;
          break;
        }
      }
    }
    if (editor == null) {
      try {
        editor = editorClass.getDeclaredConstructor().newInstance();
      } catch (Exception e) {
        throw new IllegalStateException("Cannot create " + editorClass.getName(), e);
      }
      Context editorContext = new Context(context);
      editorContext.setView(editor);
      editor.setContext(editorContext);
      editor.open();
      synchronized (this) {
        _editors.add(editor);
      }
    }
    View.setActiveView(editor);
    _changes.firePropertyChange("activeEditor", null, editor);
    return editor;
  }

  /** Closes the editor and forgets it. */
  public void closeEditor(Editor editor) {
    boolean removed;
    synchronized (this) {
      removed = _editors.remove(editor);
    }
    if (removed) {
      editor.close();
      if (View.getActiveView() == editor) {
        View.setActiveView(null);
      }
      _changes.firePropertyChange("closedEditor", editor, null);
    }
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    _changes.addPropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {
    _changes.removePropertyChangeListener(listener);
  }
}
