/*
 * Renames a local variable of A.run() and checks the editor and the saved file, then undoes and
 * expects the editor to show A again. B only calls run(), so A is the only file that changes.
 */
package oracle.jdevimpl.refactoring;

import static org.junit.Assert.assertEquals;

import javax.swing.JDialog;

import oracle.ide.ceditor.CodeEditor;

import org.junit.Test;

public class RenameVariableTest {
  static final String A = "package p;\n\npublic class A {\n    public int run() {\n        int count = 1;\n        count = count + 1;\n        return 0;\n    }\n}\n";

  @Test
  public void renamesALocalVariableAndUndoes() throws Exception {
    IdeFixture ide = IdeFixture.start(new String[0], "p/A.java", A,
        "p/B.java", "package p;\n\npublic class B {\n    int go() {\n        return new A().run();\n    }\n}\n");
    CodeEditor editor = ide.open("p/A.java");
    // The first "count" is the declaration; replace rewrites all three occurrences.
    IdeFixture.caret(editor, "count", 0);
    ide.choose("Refactor", "Rename...");
    JDialog dialog = IdeFixture.dialog();
    IdeFixture.type(dialog, 0, "total");
    IdeFixture.press(dialog, "OK");
    IdeFixture.settle();
    assertEquals(A.replace("count", "total"), IdeFixture.text(editor));
    ide.choose("File", "Save All");
    IdeFixture.idle();
    assertEquals(A.replace("count", "total"), ide.disk("p/A.java"));
    // Undo follows the save, and only the editor text is checked afterwards, not the disk.
    ide.choose("Edit", "Undo");
    IdeFixture.idle();
    assertEquals(A, IdeFixture.text(editor));
  }
}
