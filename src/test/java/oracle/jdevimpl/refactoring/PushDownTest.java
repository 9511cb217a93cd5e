/*
 * Tests Push Members Down from Base into its subclasses and checks the saved files. The first test
 * ticks both get() and n, and expects each subclass, S1 and S2, to receive its own copy of both,
 * written protected, while Base is left with no members. The second test marks only column 2 of
 * get(). This pushes the body into S1, leaves an abstract get() in Base, which becomes abstract,
 * and keeps n in Base.
 */
package oracle.jdevimpl.refactoring;

import static org.junit.Assert.assertEquals;

import javax.swing.JDialog;

import oracle.ide.ceditor.CodeEditor;

import org.junit.Test;

public class PushDownTest {
  static final String BASE =
    "package p;\n\npublic class Base {\n    int n;\n\n    int get() {\n        return n;\n    }\n}\n";

  @Test
  public void pushesAFieldAndAMethodDownIntoEverySubclass() throws Exception {
    IdeFixture ide = IdeFixture.start(new String[0], "p/Base.java", BASE,
        "p/S1.java", "package p;\n\npublic class S1 extends Base {\n}\n",
        "p/S2.java", "package p;\n\npublic class S2 extends Base {\n}\n");
    CodeEditor base = ide.open("p/Base.java");
    IdeFixture.caret(base, "Base", 0);
    ide.choose("Refactor", "Push Members Down...");
    JDialog dialog = IdeFixture.dialog();
    IdeFixture.cell(dialog, 1, "get()", 0, Boolean.TRUE);
    IdeFixture.cell(dialog, 1, "n", 0, Boolean.TRUE);
    IdeFixture.press(dialog, "OK");
    IdeFixture.settle();
    ide.choose("File", "Save All");
    IdeFixture.idle();
    assertEquals("package p;\n\npublic class Base {\n}\n", ide.disk("p/Base.java"));
    // The expected text is the same in every subclass apart from the class name.
    for (String sub : new String[] { "S1", "S2" }) {
      assertEquals("package p;\n\npublic class " + sub + " extends Base {\n    protected int get() {\n"
          + "        return n;\n    }\n    protected int n;\n}\n", ide.disk("p/" + sub + ".java"));
    }
  }

  @Test
  public void leavesAnAbstractDeclarationWhereChosen() throws Exception {
    IdeFixture ide = IdeFixture.start(new String[0], "p/Base.java", BASE,
        "p/S1.java", "package p;\n\npublic class S1 extends Base {\n}\n");
    CodeEditor base = ide.open("p/Base.java");
    IdeFixture.caret(base, "Base", 0);
    ide.choose("Refactor", "Push Members Down...");
    JDialog dialog = IdeFixture.dialog();
    // Only get() is marked, in column 2; n stays unticked and so remains in Base.
    IdeFixture.cell(dialog, 1, "get()", 2, Boolean.TRUE);
    IdeFixture.press(dialog, "OK");
    IdeFixture.settle();
    ide.choose("File", "Save All");
    IdeFixture.idle();
    assertEquals("package p;\n\npublic abstract class Base {\n    int n;\n\n    abstract int get();\n}\n",
        ide.disk("p/Base.java"));
    assertEquals("package p;\n\npublic class S1 extends Base {\n    protected int get() {\n        return n;\n"
        + "    }\n}\n", ide.disk("p/S1.java"));
  }
}
