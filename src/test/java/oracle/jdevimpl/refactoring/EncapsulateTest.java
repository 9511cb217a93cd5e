/*
 * Runs Refactor > Encapsulate Fields on A.count and checks how A and its user B are saved. The
 * tests cover: the default public accessors; OK disabled until a field is checked; package-private
 * accessors; compound assignments and a decrement; and a final field whose constructor write stays
 * while outside reads go through a getter.
 */
package oracle.jdevimpl.refactoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.JDialog;

import oracle.ide.ceditor.CodeEditor;

import org.junit.Test;

public class EncapsulateTest {
  static final String A = "package p;\n\npublic class A {\n    public int count;\n}\n";
  /**
   * B both reads and writes count in one statement, so the rewrite needs getCount for the read and
   * setCount for the write.
   */
  static final String B = "package p;\n\npublic class B {\n    void go(A a) {\n        a.count = a.count + 1;\n    }\n}\n";

  @Test
  public void encapsulatesAField() throws Exception {
    IdeFixture ide = IdeFixture.start(new String[0], "p/A.java", A, "p/B.java", B);
    CodeEditor editor = ide.open("p/A.java");
    // With the caret on the field, count comes already chosen, so OK can be pressed at once;
    // keepsOkDisabledWithNoFieldChosen shows the contrast.
    IdeFixture.caret(editor, "count", 0);
    ide.choose("Refactor", "Encapsulate Fields...");
    JDialog dialog = IdeFixture.dialog();
    IdeFixture.press(dialog, "OK");
    ide.choose("File", "Save All");
    IdeFixture.idle();
    assertEquals("package p;\n\npublic class A {\n    private int count;\n\n"
        + "    public int getCount() {\n        return count;\n    }\n\n"
        + "    public void setCount(int count) {\n        this.count = count;\n    }\n}\n", ide.disk("p/A.java"));
    assertEquals(B.replace("a.count = a.count + 1", "a.setCount(a.getCount() + 1)"), ide.disk("p/B.java"));
  }

  @Test
  public void keepsOkDisabledWithNoFieldChosen() throws Exception {
    IdeFixture ide = IdeFixture.start(new String[0], "p/A.java", A, "p/B.java", B);
    CodeEditor editor = ide.open("p/A.java");
    // " A " first matches the class name in "public class A {", so no field is under the caret and
    // OK starts disabled.
    IdeFixture.caret(editor, " A ", 0);
    ide.choose("Refactor", "Encapsulate Fields...");
    JDialog dialog = IdeFixture.dialog();
    assertFalse(IdeFixture.button(dialog, "OK").isEnabled());
    // Ticking column 0 of count's row in table 1 is enough to enable OK. Cancel then leaves A's
    // text unchanged.
    IdeFixture.cell(dialog, 1, "count", 0, Boolean.TRUE);
    assertTrue(IdeFixture.button(dialog, "OK").isEnabled());
    IdeFixture.press(dialog, "Cancel");
    assertEquals(A, IdeFixture.text(editor));
  }

  @Test
  public void addsTasksWithPackagePrivateAccessors() throws Exception {
    IdeFixture ide = IdeFixture.start(new String[0], "p/A.java", A, "p/B.java", B);
    CodeEditor editor = ide.open("p/A.java");
    IdeFixture.caret(editor, "count", 0);
    ide.choose("Refactor", "Encapsulate Fields...");
    JDialog dialog = IdeFixture.dialog();
    // The saved sources differ from the default run only in the accessors losing public; the To Do
    // option adds nothing to either file's text.
    IdeFixture.check(dialog, "Package Private");
    IdeFixture.check(dialog, "Add To Do Tasks");
    IdeFixture.press(dialog, "OK");
    ide.choose("File", "Save All");
    IdeFixture.idle();
    assertEquals("package p;\n\npublic class A {\n    private int count;\n\n"
        + "    int getCount() {\n        return count;\n    }\n\n"
        + "    void setCount(int count) {\n        this.count = count;\n    }\n}\n", ide.disk("p/A.java"));
    assertEquals(B.replace("a.count = a.count + 1", "a.setCount(a.getCount() + 1)"), ide.disk("p/B.java"));
  }

  @Test
  public void keepsTheOldValueInACompoundAssignmentAndAnIncrement() throws Exception {
    // b holds *=, -= and a prefix --. For example, a.count *= a.count + 1 becomes
    // a.setCount(a.getCount() * (a.getCount() + 1)): the right side is parenthesised to keep its
    // grouping. --a.count becomes a.setCount(a.getCount() - 1).
    String b = B.replace("a.count = a.count + 1", "a.count *= a.count + 1;\n        a.count -= 2;\n        --a.count");
    IdeFixture ide = IdeFixture.start(new String[0], "p/A.java", A, "p/B.java", b);
    CodeEditor editor = ide.open("p/A.java");
    IdeFixture.caret(editor, "count", 0);
    ide.choose("Refactor", "Encapsulate Fields...");
    IdeFixture.press(IdeFixture.dialog(), "OK");
    ide.choose("File", "Save All");
    IdeFixture.idle();
    assertEquals(B.replace("a.count = a.count + 1", "a.setCount(a.getCount() * (a.getCount() + 1));\n        a.setCount(a.getCount() - 2);\n        a.setCount(a.getCount() - 1)"), ide.disk("p/B.java"));
  }

  @Test
  public void keepsWritesOfAFinalFieldAndRewritesReadsInAnAssignedOperand() throws Exception {
    // count is final and written only in A's constructor, and values is an array field. B reads
    // count as an array index and writes an element of values.
    String a = "package p;\n\npublic class A {\n    public final int count;\n    public int[] values = new int[1];\n\n"
        + "    public A(int c) {\n        this.count = c;\n    }\n}\n";
    String b = "package p;\n\npublic class B {\n    void go(A a, int[] arr) {\n        arr[a.count] = 1;\n        a.values[0] = 2;\n    }\n}\n";
    IdeFixture ide = IdeFixture.start(new String[0], "p/A.java", a, "p/B.java", b);
    CodeEditor editor = ide.open("p/A.java");
    IdeFixture.caret(editor, "count", 0);
    ide.choose("Refactor", "Encapsulate Fields...");
    JDialog dialog = IdeFixture.dialog();
    // Adds values to the count chosen by the caret.
    IdeFixture.cell(dialog, 1, "values", 0, Boolean.TRUE);
    IdeFixture.press(dialog, "OK");
    ide.choose("File", "Save All");
    IdeFixture.idle();
    // The constructor's write to the final field stays a direct assignment.
    assertTrue(ide.disk("p/A.java").contains("    public A(int c) {\n        this.count = c;\n    }\n"));
    // Both uses in B become getter calls. arr[a.count] only reads count, and a.values[0] = 2 only
    // reads the array reference, so it becomes a.getValues()[0] = 2 with no setter.
    assertEquals(b.replace("a.count", "a.getCount()").replace("a.values", "a.getValues()"), ide.disk("p/B.java"));
  }
}
