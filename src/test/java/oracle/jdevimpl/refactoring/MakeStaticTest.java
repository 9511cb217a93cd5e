package oracle.jdevimpl.refactoring;

import static org.junit.Assert.assertEquals;

import javax.swing.JDialog;

import oracle.ide.ceditor.CodeEditor;

import org.junit.Test;

/**
 * Refactor > Make Static on an instance method: the method becomes static and its calls follow,
 * qualified by the class's qualified name as MakeStaticCommand writes them.
 */
public class MakeStaticTest {
  static final String A = "package p;\n\npublic class A {\n    int base = 1;\n\n"
      + "    int sq(int x) {\n        return x * x;\n    }\n\n"
      + "    int plus(int x) {\n        return x + base;\n    }\n}\n";
  static final String B = "package p;\n\npublic class B {\n    int go(A a) {\n"
      + "        return a.sq(2) + a.plus(3);\n    }\n}\n";

  @Test
  public void makesAMethodStaticAndQualifiesItsCalls() throws Exception {
    IdeFixture ide = IdeFixture.start(new String[0], "p/A.java", A, "p/B.java", B);
    CodeEditor editor = ide.open("p/A.java");
    CodeEditor other = ide.open("p/B.java");
    editor = ide.open("p/A.java");
    IdeFixture.caret(editor, "sq", 0);
    ide.choose("Refactor", "Make Static...");
    IdeFixture.idle();
    String a1 = A.replace("int sq", "static int sq");
    String b1 = B.replace("a.sq(2)", "A.sq(2)");
    assertEquals(a1, IdeFixture.text(editor));
    assertEquals(b1, IdeFixture.text(other));

    // A method that reads a field gets the instance as a parameter; its calls pass it.
    IdeFixture.caret(editor, "plus", 0);
    ide.choose("Refactor", "Make Static...");
    JDialog dialog = IdeFixture.dialog();
    IdeFixture.press(dialog, "OK");
    assertEquals(a1.replace("int plus(int x)", "static int plus(int x, A a)").replace("x + base", "x + a.base"),
        IdeFixture.text(editor));
    assertEquals(b1.replace("a.plus(3)", "A.plus(3, a)"), IdeFixture.text(other));
    ide.choose("File", "Save All");
    IdeFixture.idle();
    assertEquals(IdeFixture.text(other), ide.disk("p/B.java"));
  }

  /** A field still used from an instance method: the failure dialog's Ignore makes it static. */
  @Test
  public void makesAFieldStaticWhenIgnored() throws Exception {
    String a = "package p;\n\npublic class A {\n    int count = 1;\n\n"
        + "    int get() {\n        return count;\n    }\n}\n";
    String b = "package p;\n\npublic class B {\n    static int read(A a) {\n"
        + "        return a.count;\n    }\n}\n";
    IdeFixture ide = IdeFixture.start(new String[0], "p/A.java", a, "p/B.java", b);
    CodeEditor other = ide.open("p/B.java");
    CodeEditor editor = ide.open("p/A.java");
    IdeFixture.caret(editor, "count", 0);
    ide.choose("Refactor", "Make Static...");
    IdeFixture.press(IdeFixture.dialog(), "Ignore");
    assertEquals(a.replace("int count", "static int count"), IdeFixture.text(editor));
    assertEquals(b.replace("a.count", "A.count"), IdeFixture.text(other));
  }

  /** A call through this in the method's own class passes this for the new parameter. */
  @Test
  public void passesThisForACallThroughThis() throws Exception {
    String a = A.replace("    }\n}\n", "    }\n\n    int next() {\n        return this.plus(1);\n    }\n}\n");
    IdeFixture ide = IdeFixture.start(new String[0], "p/A.java", a);
    CodeEditor editor = ide.open("p/A.java");
    IdeFixture.caret(editor, "plus", 0);
    ide.choose("Refactor", "Make Static...");
    IdeFixture.press(IdeFixture.dialog(), "OK");
    assertEquals(a.replace("int plus(int x)", "static int plus(int x, A a)").replace("x + base", "x + a.base")
        .replace("this.plus(1)", "plus(1, this)"), IdeFixture.text(editor));
  }
}
