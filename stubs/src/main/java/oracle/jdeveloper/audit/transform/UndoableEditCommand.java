/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.jdeveloper.audit.transform;

import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import oracle.ide.Context;
import oracle.ide.ceditor.CodeEditor;
import oracle.ide.controller.Command;
import oracle.ide.model.Node;
import oracle.javatools.editor.BasicEditorPane;

/**
 * A command made of text edits that were already applied when they were added. The first doit
 * keeps them as they are; undo undoes them all, and a later doit redoes them. After doit the
 * editor of the context, if any, gets the selection set with setSelection.
 */
public class UndoableEditCommand extends Command {
  private final CompoundEdit _edits = new CompoundEdit();
  private boolean _applied = true;
  private int _selectionOffset = -1;
  private int _selectionLength;

  public UndoableEditCommand(String name, Context context) {
    // Type 3, as the project's own text-changing commands use.
    super(-1, 3, name);
    setContext(context);
  }

  /** Adds an edit already applied to its buffer. */
  public void addEdit(UndoableEdit edit) {
    if (edit != null) {
      _edits.addEdit(edit);
    }
  }

  /** The selection shown after doit: length characters from offset (a caret when 0). */
  public void setSelection(int offset, int length) {
    _selectionOffset = offset;
    _selectionLength = length;
  }

  public int doit() throws Exception {
    if (_edits.isInProgress()) {
      _edits.end();
    }
    if (!_applied) {
      _edits.redo();
      _applied = true;
    }
    showSelection();
    return 0;
  }

  public int undo() throws Exception {
    if (_edits.isInProgress()) {
      _edits.end();
    }
    if (_applied) {
      _edits.undo();
      _applied = false;
    }
    return 0;
  }

  public Node[] getAffectedNodes() {
    Context context = getContext();
    if (context != null && context.getNode() != null) {
      return new Node[] { context.getNode() };
    }
    return new Node[0];
  }

  private void showSelection() {
    Context context = getContext();
    if (_selectionOffset < 0 || context == null || !(context.getView() instanceof CodeEditor)) {
      return;
    }
    BasicEditorPane pane = ((CodeEditor)context.getView()).getFocusedEditorPane();
    if (pane != null) {
      int length = pane.getDocument().getLength();
      int start = Math.min(_selectionOffset, length);
      pane.select(start, Math.min(start + _selectionLength, length));
    }
  }
}
