/*
 * Drives Refactor > Inline from the caret and compares the editors' text, and the saved file, with
 * the source strings after replacing the expected spans. Inlining a method rewrites the calls in
 * another open editor as well, Save All then writes them to disk, and a variable declared with no
 * initializer brings up a message and leaves the text unchanged.
 */
package oracle.jdevimpl.refactoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JDialog;

import oracle.ide.ceditor.CodeEditor;

import org.junit.Test;

/** Refactor > Inline on a local variable and on a method; a variable with no initializer is refused. */
public class InlineTest {
  static final String A = "package p;\n\npublic class A {\n    int area(int a, int b) {\n"
      + "        int n = a + b;\n        return n * n;\n    }\n\n"
      + "    int twice(int x) {\n        return x * 2;\n    }\n\n"
      + "    int four() {\n        return twice(3);\n    }\n}\n";
  static final String B = "package p;\n\npublic class B {\n    int go(A a) {\n        int k;\n"
      + "        k = 1;\n        return a.twice(3) + k;\n    }\n}\n";

  @Test
  public void inlinesAVariableAndAMethod() throws Exception {
    IdeFixture ide = IdeFixture.start(new String[0], "p/A.java", A, "p/B.java", B);
    CodeEditor other = ide.open("p/B.java");
    CodeEditor editor = ide.open("p/A.java");
    // The caret lands on the "n", one character into " n =".
    IdeFixture.caret(editor, " n =", 0);
    ide.choose("Refactor", "Inline");
    IdeFixture.idle();
    // The initializer is parenthesized where it replaces n, so n * n becomes (a + b) * (a + b) and
    // keeps its meaning.
    String a1 = A.replace("        int n = a + b;\n", "").replace("n * n", "(a + b) * (a + b)");
    assertEquals(a1, IdeFixture.text(editor));

    // Once the variable is gone, the first "twice" is the declaration; inlining from there
    // replaces every call, including the one in B's open editor, and removes the method.
    IdeFixture.caret(editor, "twice", 0);
    ide.choose("Refactor", "Inline");
    IdeFixture.idle();
    assertEquals(a1.replace("    int twice(int x) {\n        return x * 2;\n    }\n\n", "")
        .replace("twice(3)", "3 * 2"), IdeFixture.text(editor));
    assertEquals(B.replace("a.twice(3)", "3 * 2"), IdeFixture.text(other));
    // B's change is in its editor only until Save All writes it to disk.
    ide.choose("File", "Save All");
    IdeFixture.idle();
    assertEquals(B.replace("a.twice(3)", "3 * 2"), ide.disk("p/B.java"));

    // No initializer: refused with a message, nothing changes.
    ide.open("p/B.java");
    // The caret is on the "k" of "int k;", which has no initializer and is assigned on a later
    // line.
    IdeFixture.caret(other, "k;", 0);
    ide.choose("Refactor", "Inline");
    JDialog message = IdeFixture.dialog();
    assertTrue(IdeFixture.labels(message).contains("no initializer"));
    IdeFixture.press(message, "OK");
    assertEquals(B.replace("a.twice(3)", "3 * 2"), IdeFixture.text(other));
  }

  /** A call in another call's arguments is inlined too, before the method goes. */
  @Test
  public void inlinesNestedCalls() throws Exception {
    String c = "package p;\n\npublic class C {\n    int twice(int x) {\n        return x * 2;\n    }\n\n"
        + "    int eight() {\n        return twice(twice(2));\n    }\n}\n";
    IdeFixture ide = IdeFixture.start(new String[0], "p/C.java", c);
    CodeEditor editor = ide.open("p/C.java");
    IdeFixture.caret(editor, "twice", 0);
    ide.choose("Refactor", "Inline");
    IdeFixture.idle();
    // The inner call becomes 2 * 2, then x * 2 with x = 2 * 2 gives 2 * 2 * 2, which needs no
    // parentheses because * groups from the left.
    assertEquals(c.replace("    int twice(int x) {\n        return x * 2;\n    }\n\n", "")
        .replace("twice(twice(2))", "2 * 2 * 2"), IdeFixture.text(editor));
  }
}
