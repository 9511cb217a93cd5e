/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.editor;

import oracle.ide.view.View;

/**
 * A view that edits the node of its context. EditorManager makes editors with their no-argument
 * constructor, gives them the context, then opens them.
 */
public class Editor extends View {
  /** Called once the context is set; editors build their component here. */
  public void open() {
  }

  /** Called when the editor is closed. */
  public void close() {
  }
}
