/*
 * Runs Refactor > Change Method on A.add, which B overrides and C calls through an A reference,
 * then checks the saved files. One test swaps the two parameters. The other adds a third parameter
 * with a default value. In both, the override in B and the call in C must change along with the
 * declaration.
 */
package oracle.jdevimpl.refactoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.swing.JDialog;

import oracle.ide.ceditor.CodeEditor;

import org.junit.Test;

public class ChangeMethodTest {
  static final String A = "package p;\n\npublic class A {\n    public int add(int a, int b) {\n        return a + b;\n    }\n}\n";
  static final String B = "package p;\n\npublic class B extends A {\n    public int add(int a, int b) {\n        return b + a;\n    }\n}\n";
  /**
   * C calls add through a parameter of type A, so its arguments are the ones a reorder or a
   * default value must rewrite.
   */
  static final String C = "package p;\n\npublic class C {\n    int go(A x) {\n        return x.add(1, 2);\n    }\n}\n";

  @Test
  public void swapsParameters() throws Exception {
    IdeFixture ide = IdeFixture.start(new String[0], "p/A.java", A, "p/B.java", B, "p/C.java", C);
    CodeEditor editor = ide.open("p/A.java");
    IdeFixture.caret(editor, "add", 0);
    ide.choose("Refactor", "Change Method...");
    JDialog dialog = IdeFixture.dialog();
    // Moving the first parameter down swaps a and b. The call add(1, 2) becomes add(2, 1) so each
    // argument still feeds the same parameter, while the bodies keep their expressions as written.
    IdeFixture.press(dialog, "Move Down");
    IdeFixture.press(dialog, "OK");
    IdeFixture.settle();
    ide.choose("File", "Save All");
    IdeFixture.idle();
    assertEquals(A.replace("int a, int b", "int b, int a"), ide.disk("p/A.java"));
    assertEquals(B.replace("int a, int b", "int b, int a"), ide.disk("p/B.java"));
    assertEquals(C.replace("add(1, 2)", "add(2, 1)"), ide.disk("p/C.java"));
  }

  @Test
  public void addsAParameterWithADefaultValue() throws Exception {
    IdeFixture ide = IdeFixture.start(new String[0], "p/A.java", A, "p/B.java", B, "p/C.java", C);
    CodeEditor editor = ide.open("p/A.java");
    IdeFixture.caret(editor, "add", 0);
    ide.choose("Refactor", "Change Method...");
    JDialog dialog = IdeFixture.dialog();
    // With row 1 (b) selected, Add puts the new parameter at row 2, the end of the list; the
    // expected "int a, int b, int c" bears this out. Cells (2, 0), (2, 1) and (2, 2) then take its
    // type, name and default value.
    IdeFixture.selectRow(dialog, 1);
    IdeFixture.press(dialog, "Add");
    IdeFixture.cellAt(dialog, 2, 0, "int");
    IdeFixture.cellAt(dialog, 2, 1, "b");
    IdeFixture.idle();
    // Naming the new parameter b clashes with the existing b, so OK stays disabled until the name
    // becomes c.
    assertFalse(IdeFixture.button(dialog, "OK").isEnabled());
    IdeFixture.cellAt(dialog, 2, 1, "c");
    // The default value is what existing calls receive: add(1, 2) becomes add(1, 2, 0).
    IdeFixture.cellAt(dialog, 2, 2, "0");
    IdeFixture.press(dialog, "OK");
    IdeFixture.settle();
    ide.choose("File", "Save All");
    IdeFixture.idle();
    assertEquals(A.replace("int a, int b", "int a, int b, int c"), ide.disk("p/A.java"));
    assertEquals(B.replace("int a, int b", "int a, int b, int c"), ide.disk("p/B.java"));
    assertEquals(C.replace("add(1, 2)", "add(1, 2, 0)"), ide.disk("p/C.java"));
  }
}
