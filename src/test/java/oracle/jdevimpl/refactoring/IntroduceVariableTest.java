/*
 * Tests Introduce Variable on the expression a + b, which A.f repeats. With both occurrences
 * replaced, the editor must hold a new local s declared before the return, and the caret must land
 * on the rewritten s * s. The test then checks that the menu item is disabled when the selection
 * is a void call or a method header, neither of which is a value to store.
 */
package oracle.jdevimpl.refactoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.swing.JDialog;

import oracle.ide.ceditor.CodeEditor;

import org.junit.Test;

public class IntroduceVariableTest {
  static final String A = "package p;\n\npublic class A {\n    int f(int a, int b) {\n        return (a + b) * (a + b);\n    }\n\n"
      + "    void g() {\n        System.out.println();\n    }\n}\n";

  @Test
  public void introducesALocalForEveryOccurrence() throws Exception {
    IdeFixture ide = IdeFixture.start(new String[0], "p/A.java", A);
    CodeEditor editor = ide.open("p/A.java");
    IdeFixture.select(editor, "a + b");
    ide.choose("Refactor", "Introduce Variable...");
    JDialog dialog = IdeFixture.dialog();
    IdeFixture.type(dialog, 0, "s");
    // The checkbox label carries the count of matches, here 2 for the two copies of a + b in the
    // return.
    IdeFixture.check(dialog, "Replace All 2 Occurrences");
    IdeFixture.press(dialog, "OK");
    String expected = A.replace("        return (a + b) * (a + b);", "        int s = a + b;\n        return s * s;");
    assertEquals(expected, IdeFixture.text(editor));
    // The caret position is read through IdeFixture.edt and compared with the offset of s * s in
    // the expected text.
    assertEquals(expected.indexOf("s * s"), (int)IdeFixture.edt(() -> editor.getCaretPosition()));

    IdeFixture.select(editor, "System.out.println()");
    assertFalse(ide.enabled("Refactor", "Introduce Variable..."));
    IdeFixture.select(editor, "void g()");
    assertFalse(ide.enabled("Refactor", "Introduce Variable..."));
  }
}
