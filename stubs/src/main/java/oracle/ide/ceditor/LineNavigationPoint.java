/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.ceditor;

import oracle.ide.Context;
import oracle.ide.editor.EditorManager;
import oracle.ide.navigation.NavigationPoint;

/**
 * A place in a text node: the context's node at a character offset. Navigating opens the node in
 * a code editor with the caret at the offset.
 */
public class LineNavigationPoint extends NavigationPoint {
  private final Context _context;
  private final int _offset;

  /** The flag is not used by this host. */
  public LineNavigationPoint(Context context, int offset, boolean flag) {
    _context = context;
    _offset = offset;
  }

  public void navigate() {
    CodeEditor editor =
      (CodeEditor)EditorManager.getEditorManager().openEditorInFrame(CodeEditor.class, _context);
    editor.gotoOffset(_offset, 0);
  }
}
