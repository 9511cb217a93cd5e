/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.editor;

import oracle.ide.Context;

/**
 * What EditorManager.openEditor opens: the context's node, in an editor of the given class.
 */
public class OpenEditorOptions {
  private final Context _context;
  private final Class<? extends Editor> _editorClass;
  private int _flags;

  public OpenEditorOptions(Context context, Class<? extends Editor> editorClass) {
    _context = context;
    _editorClass = editorClass;
  }

  public Context getContext() {
    return _context;
  }

  public Class<? extends Editor> getEditorClass() {
    return _editorClass;
  }

  public int getFlags() {
    return _flags;
  }

  public void setFlags(int flags) {
    _flags = flags;
  }
}
