/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.jdevimpl.runner.debug;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.ide.Context;
import oracle.ide.ceditor.CodeEditor;
import oracle.ide.model.Node;
import oracle.ide.model.Project;
import oracle.ide.net.URLFileSystem;
import oracle.jdeveloper.model.PathsConfiguration;

/**
 * The debugger. The breakpoints themselves are kept by Breakpoint.allBreakpoints(); this
 * stand-in has no breakpoints window and no debuggee, so the notifications have nothing to
 * refresh.
 */
public final class JDebugger {
  private static final JDebugger INSTANCE = new JDebugger();

  private JDebugger() {
  }

  public static JDebugger getInstance() {
    return INSTANCE;
  }

  /**
   * Sets a source line breakpoint (package, file, 1-based line) on the caret's line of the
   * context's code editor, kept with the context's project, or takes away the one already there.
   * Files outside the project's source path are ignored.
   */
  public void toggleBreakpoint(Context context) {
    if (context == null || !(context.getView() instanceof CodeEditor) || context.getProject() == null
        || context.getNode() == null) {
      return;
    }
    CodeEditor editor = (CodeEditor)context.getView();
    Project project = context.getProject();
    URL url = context.getNode().getURL();
    String folder = PathsConfiguration.getInstance(project).getProjectSourcePath()
        .toRelativePath(URLFileSystem.getParent(url));
    if (folder == null) {
      return;
    }
    // A folder's relative path ends with '/' ("p/"), so its package text ends with '.'.
    String pkg = folder.replace('/', '.');
    if (pkg.endsWith(".")) {
      pkg = pkg.substring(0, pkg.length() - 1);
    }
    String file = URLFileSystem.getFileName(url);
    int line = editor.getLineFromOffset(editor.getCaretPosition()) + 1;
    Map all = Breakpoint.allBreakpoints();
    synchronized (all) {
      List list = (List)all.get(project.getURL());
      if (list == null) {
        list = new ArrayList();
        all.put(project.getURL(), list);
      }
      for (Object o : list) {
        Breakpoint bp = (Breakpoint)o;
        if (bp.getType() == 0 && pkg.equals(bp.getPackage()) && file.equals(bp.getFile())
            && bp.getLine() == line) {
          list.remove(bp);
          updateBreakpointsWindow();
          return;
        }
      }
      Breakpoint bp = new Breakpoint(0);
      bp.setPackageFileLine(pkg, file, line);
      list.add(bp);
    }
    updateBreakpointsWindow();
  }

  /** Told after a breakpoint's location was changed by a refactoring. */
  public void breakpointHasBeenRefactored(Breakpoint bp) {
  }

  /** Told after breakpoints were added or removed. */
  public void updateBreakpointsWindow() {
  }
}
