/*
 * Checks Extract Method on several selections. Two statements become a static method with a
 * renamed parameter, and the change is undone. Two selections are refused with a message, read and
 * closed by message(). A loop whose break leaves a variable set must have that variable returned.
 */
package oracle.jdevimpl.refactoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;

import oracle.ide.ceditor.CodeEditor;

import org.junit.Test;

public class ExtractMethodTest {
  /**
   * s is set twice and read after the selection, so the new method returns s and the call site
   * becomes int s = sumTwice(a, b).
   */
  static final String A = "package p;\n\npublic class A {\n    int f(int a, int b) {\n        int s = a + b;\n        s = s * 2;\n        return s;\n    }\n}\n";

  @Test
  public void extractsTwoStatementsIntoAMethodReturningTheResult() throws Exception {
    IdeFixture ide = IdeFixture.start(new String[0], "p/A.java", A);
    CodeEditor editor = ide.open("p/A.java");
    IdeFixture.select(editor, "int s = a + b;\n        s = s * 2;");
    ide.choose("Refactor", "Extract Method...");
    JDialog dialog = IdeFixture.dialog();
    IdeFixture.type(dialog, 0, "sumTwice");
    // Renames parameter a to x only inside the new method: the call still passes a, and the body
    // becomes x + b.
    IdeFixture.cell(dialog, 0, "a", 0, "x");
    IdeFixture.check(dialog, "Static");
    IdeFixture.press(dialog, "OK");
    assertEquals("package p;\n\npublic class A {\n    int f(int a, int b) {\n        int s = sumTwice(a, b);\n        return s;\n    }\n\n"
        + "    private static int sumTwice(int x, int b) {\n        int s = x + b;\n        s = s * 2;\n        return s;\n    }\n}\n",
        IdeFixture.text(editor));
    ide.choose("Edit", "Undo");
    IdeFixture.idle();
    assertEquals(A, IdeFixture.text(editor));
  }

  @Test
  public void refusesTheTargetOfAnAssignmentAndTwoResults() throws Exception {
    String b = "package p;\n\npublic class B {\n    int g(int a, int b) {\n        int s = a + b;\n        int t = a - b;\n"
        + "        return s * t;\n    }\n\n    void h(int s, int t) {\n        s = t;\n    }\n}\n";
    IdeFixture ide = IdeFixture.start(new String[0], "p/B.java", b);
    CodeEditor editor = ide.open("p/B.java");
    // Selects by offset only the s of "s = t" in h, the target of an assignment; the letter s
    // alone occurs many times earlier in b.
    IdeFixture.edt(() -> {
      editor.getFocusedEditorPane().select(b.indexOf("s = t"), b.indexOf("s = t") + 1);
      return null;
    });
    ide.choose("Refactor", "Extract Method...");
    String message = message();
    assertTrue(message, message.contains("The selected code cannot be extracted to a method."));
    // A selection that splits the second statement takes both statements whole.
    IdeFixture.select(editor, "b;\n        int t");
    ide.choose("Refactor", "Extract Method...");
    // The two statements set s and t, and return s * t reads both, so the method would need two
    // results.
    message = message();
    assertTrue(message, message.contains("The selected code changes more than one variable that is used after it."));
    // Neither refusal changes the source.
    assertEquals(b, IdeFixture.text(editor));
  }

  @Test
  public void returnsAVariableSetBeforeABreak() throws Exception {
    // x is read after the loop, and when c is false the loop body never runs. So x goes into the
    // new method as a parameter and comes back as its result: x = loop(c, x).
    String c = "package p;\n\npublic class C {\n    int f(boolean c) {\n        int x = 0;\n        while (c) {\n            x = 1;\n            break;\n        }\n"
        + "        return x;\n    }\n}\n";
    IdeFixture ide = IdeFixture.start(new String[0], "p/C.java", c);
    CodeEditor editor = ide.open("p/C.java");
    IdeFixture.select(editor, "while (c) {\n            x = 1;\n            break;\n        }");
    ide.choose("Refactor", "Extract Method...");
    JDialog dialog = IdeFixture.dialog();
    IdeFixture.type(dialog, 0, "loop");
    IdeFixture.press(dialog, "OK");
    assertEquals("package p;\n\npublic class C {\n    int f(boolean c) {\n        int x = 0;\n        x = loop(c, x);\n        return x;\n    }\n\n"
        + "    private int loop(boolean c, int x) {\n        while (c) {\n            x = 1;\n            break;\n        }\n        return x;\n    }\n}\n",
        IdeFixture.text(editor));
  }

  /** The text of the message dialog that shows, which is then closed. */
  private static String message() throws Exception {
    // Reads every label's text, each followed by a newline, and disposes the dialog in the same
    // edt call. Callers test the joined text with contains.
    JDialog dialog = IdeFixture.dialog();
    String text = IdeFixture.edt(() -> {
      List<JLabel> labels = new ArrayList<JLabel>();
      IdeFixture.collect(dialog, JLabel.class, labels);
      StringBuilder all = new StringBuilder();
      for (JLabel label : labels) {
        all.append(label.getText()).append('\n');
      }
      dialog.dispose();
      return all.toString();
    });
    IdeFixture.idle();
    return text;
  }
}
