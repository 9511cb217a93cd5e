/*
 * Exercises the Introduce Parameter refactoring through the IDE's menus and dialogs, with sources
 * A and B in package p. The first test selects the literal 10 in A.scaled and names the new
 * parameter factor. It then checks that the editor text gains the parameter, and that B's call,
 * read back from disk after Save All, passes the old literal as the new argument. The second test
 * starts in an overriding method and checks that Cancel on the supertype question leaves no
 * further dialog and no edit.
 */
package oracle.jdevimpl.refactoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.swing.JDialog;

import oracle.ide.ceditor.CodeEditor;

import org.junit.Test;

public class IntroduceParameterTest {
  static final String A = "package p;\n\npublic class A {\n    int scaled(int x) {\n        return x * 10;\n    }\n}\n";
  static final String B = "package p;\n\npublic class B {\n    int go(A a) {\n        return a.scaled(4);\n    }\n}\n";

  @Test
  public void addsTheParameterAndPassesTheExpressionInEveryCall() throws Exception {
    IdeFixture ide = IdeFixture.start(new String[0], "p/A.java", A, "p/B.java", B);
    CodeEditor editor = ide.open("p/A.java");
    IdeFixture.select(editor, "10");
    ide.choose("Refactor", "Introduce Parameter...");
    JDialog dialog = IdeFixture.dialog();
    IdeFixture.type(dialog, 0, "factor");
    IdeFixture.press(dialog, "OK");
    assertEquals(A.replace("int x)", "int x, int factor)").replace("x * 10", "x * factor"),
                 IdeFixture.text(editor));
    ide.choose("File", "Save All");
    IdeFixture.idle();
    // B is never opened in an editor, so its rewrite is read from the saved file: scaled(4)
    // becomes scaled(4, 10), the selected literal passed as the argument.
    assertEquals(B.replace("scaled(4)", "scaled(4, 10)"), ide.disk("p/B.java"));
  }

  @Test
  public void asksWhetherToChangeTheSupertypeAndCancelStops() throws Exception {
    String b = "package p;\n\npublic class B extends A {\n    int scaled(int x) {\n        return x * 20;\n    }\n}\n";
    IdeFixture ide = IdeFixture.start(new String[0], "p/A.java", A, "p/B.java", b);
    CodeEditor editor = ide.open("p/B.java");
    IdeFixture.select(editor, "20");
    ide.choose("Refactor", "Introduce Parameter...");
    JDialog dialog = IdeFixture.dialog();
    // The question's labels are read before Cancel is pressed, while the dialog still shows.
    String question = IdeFixture.labels(dialog);
    IdeFixture.press(dialog, "Cancel");
    // Looks for any other JDialog still showing after Cancel; if one is found it is cancelled too,
    // so the assertions below run with no modal window left open.
    JDialog next = IdeFixture.edt(() -> (JDialog)java.util.Arrays.stream(java.awt.Window.getWindows())
        .filter(w -> w != dialog && w instanceof JDialog && w.isShowing()).findFirst().orElse(null));
    if (next != null) {
      IdeFixture.press(next, "Cancel");
    }
    assertEquals("The method overrides a method declared in p.A.\n", question);
    assertNull(next);
    assertEquals(b, IdeFixture.text(editor));
  }
}
