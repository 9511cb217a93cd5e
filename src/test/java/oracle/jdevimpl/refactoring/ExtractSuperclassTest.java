/*
 * Extracts a superclass from A, choosing which members move, and checks the new class, A, and a
 * user of A on disk. The tests cover: moving a field and a method with Replace Usages; leaving
 * only an abstract declaration; and moving a private method into another package, where what it
 * uses must be widened, qualified or imported.
 */
package oracle.jdevimpl.refactoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.JDialog;

import oracle.ide.ceditor.CodeEditor;

import org.junit.Test;

public class ExtractSuperclassTest {
  static final String A = "package p;\n\npublic class A {\n    int n;\n\n    int get() {\n        return n;\n    }\n\n"
    + "    void set(int v) {\n        n = v;\n    }\n}\n";
  static final String B = "package p;\n\npublic class B {\n    int read(A a) {\n        return a.get();\n    }\n}\n";

  @Test
  public void extractsASuperclassWithTheChosenMembers() throws Exception {
    IdeFixture ide = IdeFixture.start(new String[0], "p/A.java", A, "p/B.java", B);
    CodeEditor editor = ide.open("p/A.java");
    IdeFixture.caret(editor, "A", 0);
    ide.choose("Refactor", "Extract Superclass...");
    JDialog dialog = IdeFixture.dialog();
    // Column 0 of a member's row in table 1 marks it to move. get() and n move, so set() stays in
    // A and writes the inherited n.
    IdeFixture.cell(dialog, 1, "get()", 0, Boolean.TRUE);
    IdeFixture.cell(dialog, 1, "n", 0, Boolean.TRUE);
    // Text field 1 holds the superclass name, and A is refused as already in use.
    IdeFixture.type(dialog, 1, "A");
    assertFalse(IdeFixture.button(dialog, "OK").isEnabled());
    assertTrue(IdeFixture.labels(dialog).contains("The name A is already in use."));
    IdeFixture.type(dialog, 1, "Base");
    IdeFixture.check(dialog, "Replace Usages");
    IdeFixture.press(dialog, "OK");
    IdeFixture.settle();
    ide.choose("File", "Save All");
    IdeFixture.idle();
    // Base holds get() followed by n, and A keeps only set().
    assertEquals("package p;\n\npublic class Base {\n    int get() {\n        return n;\n    }\n    int n;\n}\n",
        ide.disk("p/Base.java"));
    assertEquals("package p;\n\npublic class A extends Base {\n    void set(int v) {\n        n = v;\n    }\n}\n",
        ide.disk("p/A.java"));
    // B only calls get(), which now lives in Base, so Replace Usages retypes its parameter to
    // Base.
    assertEquals(B.replace("(A a)", "(Base a)"), ide.disk("p/B.java"));
  }

  @Test
  public void leavesAbstractDeclarationsWhereChosen() throws Exception {
    IdeFixture ide = IdeFixture.start(new String[0], "p/A.java", A);
    IdeFixture.caret(ide.open("p/A.java"), "A", 0);
    ide.choose("Refactor", "Extract Superclass...");
    JDialog dialog = IdeFixture.dialog();
    // Column 2 for get() keeps get() in A and puts an abstract declaration in Base, which makes
    // Base abstract. n is not chosen and stays in A, so A only gains extends Base.
    IdeFixture.cell(dialog, 1, "get()", 2, Boolean.TRUE);
    IdeFixture.type(dialog, 1, "Base");
    IdeFixture.press(dialog, "OK");
    IdeFixture.settle();
    ide.choose("File", "Save All");
    IdeFixture.idle();
    assertEquals("package p;\n\npublic abstract class Base {\n    abstract int get();\n}\n", ide.disk("p/Base.java"));
    assertEquals(A.replace("class A", "class A extends Base"), ide.disk("p/A.java"));
  }

  @Test
  public void widensAndQualifiesWhatTheMovedMethodUses() throws Exception {
    // get() is private and uses n, the protected m inherited from P, the static K and the static
    // sq(); only get and n move.
    String a = "package p;\n\npublic class A extends P {\n    static int K = 1;\n    int n;\n\n    private int get() {\n"
        + "        return n + m + K + sq();\n    }\n\n    static int sq() {\n        return 2;\n    }\n\n"
        + "    int use() {\n        return get();\n    }\n}\n";
    IdeFixture ide = IdeFixture.start(new String[0], "p/A.java", a, "p/P.java", "package p;\n\npublic class P {\n    protected int m;\n}\n");
    IdeFixture.caret(ide.open("p/A.java"), "A", 0);
    ide.choose("Refactor", "Extract Superclass...");
    JDialog dialog = IdeFixture.dialog();
    IdeFixture.cell(dialog, 1, "get()", 0, Boolean.TRUE);
    IdeFixture.cell(dialog, 1, "n", 0, Boolean.TRUE);
    // Text field 0 set to q puts Base in package q, away from A's package p.
    IdeFixture.type(dialog, 0, "q");
    IdeFixture.type(dialog, 1, "Base");
    IdeFixture.press(dialog, "OK");
    IdeFixture.settle();
    ide.choose("File", "Save All");
    IdeFixture.idle();
    String base = ide.disk("q/Base.java");
    // get() is widened from private to protected. K and sq() stay in A and are reached as A.K and
    // A.sq(), while the inherited m stays unqualified.
    assertTrue(base, base.contains("    protected int get() {\n        return n + m + A.K"));
    assertTrue(base, base.contains(" A.sq();\n"));
    // Splitting with limit -1 gives one more piece than there are matches, so length - 1 counts
    // the imports; exactly one import of p.A is required.
    assertEquals(base, 1, base.split("import p.A;", -1).length - 1);
    // A gains import q.Base, extends Base instead of P, and loses n and get(), leaving one blank
    // line where they were.
    assertEquals(a.replace("package p;\n", "package p;\n\nimport q.Base;\n").replace("extends P", "extends Base")
        .replace("    int n;\n\n    private int get() {\n        return n + m + K + sq();\n    }\n\n", "\n"),
        ide.disk("p/A.java"));
  }
}
