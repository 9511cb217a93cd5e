/*
 * Checks that a line breakpoint and a method breakpoint follow a rename of their class and then of
 * their method, and that each Undo puts them back. The test drives the IDE through menu commands
 * and the rename dialog. After each step it reads the breakpoints through where(). The steps must
 * run in this order, because each assertion depends on the renames and undos before it.
 */
package oracle.jdevimpl.refactoring;

import static org.junit.Assert.assertEquals;

import java.util.List;

import javax.swing.JDialog;

import oracle.ide.Ide;
import oracle.ide.ceditor.CodeEditor;
import oracle.jdevimpl.runner.debug.Breakpoint;

import org.junit.Test;

public class BreakpointsTest {
  static final String A = "package p;\n\npublic class A {\n    public void m() {\n        int x = 1;\n    }\n\n"
      + "    void go() {\n        m();\n    }\n}\n";

  @Test
  public void breakpointsFollowARenameOfTheirClassAndMethodAndUndo() throws Exception {
    IdeFixture ide = IdeFixture.start(new String[0], "p/A.java", A);
    CodeEditor editor = ide.open("p/A.java");
    IdeFixture.caret(editor, "int x", 0);
    ide.choose("Debug", "Toggle Breakpoint");
    IdeFixture.idle();
    @SuppressWarnings("unchecked")
    List<Breakpoint> breakpoints = (List<Breakpoint>)Breakpoint.allBreakpoints().get(Ide.getActiveProject().getURL());
    Breakpoint line = breakpoints.get(0);
    Breakpoint method = new Breakpoint(1);
    method.setMethod("p.A.m");
    breakpoints.add(method);
    assertEquals("p A.java 5, p.A.m", where(line, method));

    IdeFixture.caret(editor, "A ", 0);
    rename(ide, "B");
    assertEquals("p B.java 5, p.B.m", where(line, method));

    CodeEditor b = ide.open("p/B.java");
    IdeFixture.caret(b, "m()", 0);
    rename(ide, "n");
    assertEquals("p B.java 5, p.B.n", where(line, method));

    // The first Undo reverts only the method rename: the method goes back to m while the class
    // stays B, so B's text equals A with "class A" replaced by "class B". The second Undo then
    // reverts the class rename.
    ide.choose("Edit", "Undo");
    IdeFixture.idle();
    assertEquals("p B.java 5, p.B.m", where(line, method));
    assertEquals(A.replace("class A", "class B"), IdeFixture.text(b));
    ide.choose("Edit", "Undo");
    IdeFixture.idle();
    assertEquals("p A.java 5, p.A.m", where(line, method));
  }

  /**
   * Renames the symbol under the caret by typing into the dialog's text field 0, so callers must
   * place the caret first.
   */
  private static void rename(IdeFixture ide, String name) throws Exception {
    ide.choose("Refactor", "Rename...");
    JDialog dialog = IdeFixture.dialog();
    IdeFixture.type(dialog, 0, name);
    IdeFixture.press(dialog, "OK");
    IdeFixture.settle();
  }

  /**
   * Before any rename this gives "p A.java 5, p.A.m".
   */
  private static String where(Breakpoint line, Breakpoint method) {
    return line.getPackage() + " " + line.getFile() + " " + line.getLine() + ", " + method.getMethod();
  }
}
