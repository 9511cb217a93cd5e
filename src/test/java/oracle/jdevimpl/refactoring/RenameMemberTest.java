/*
 * Renames a method from its declaration in A and checks that B's override, its super call and its
 * plain call change too. It then renames an inherited field from a read in B, refusing a name the
 * class already has. A second test renames a field that a Javadoc link in its class refers to.
 * Expected file texts come from the constants by replacement.
 */
package oracle.jdevimpl.refactoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.swing.JDialog;

import oracle.ide.ceditor.CodeEditor;

import org.junit.Test;

public class RenameMemberTest {
  /**
   * limit exists so the field rename has a name that clashes.
   */
  static final String A = "package p;\n\npublic class A {\n    protected int count;\n    int limit;\n\n"
      + "    public void m() {\n        int n = count;\n    }\n}\n";
  static final String B = "package p;\n\npublic class B extends A {\n    public void m() {\n        super.m();\n    }\n\n"
      + "    int go() {\n        m();\n        return count + 1;\n    }\n}\n";

  @Test
  public void renamesAMethodWithItsOverrideAndCallsThenAFieldAndItsReads() throws Exception {
    IdeFixture ide = IdeFixture.start(new String[0], "p/A.java", A, "p/B.java", B);
    CodeEditor editor = ide.open("p/A.java");
    // The first "m()" in A is the declaration public void m().
    IdeFixture.caret(editor, "m()", 0);
    ide.choose("Refactor", "Rename...");
    JDialog dialog = IdeFixture.dialog();
    IdeFixture.type(dialog, 0, "run");
    IdeFixture.press(dialog, "OK");
    IdeFixture.settle();
    ide.choose("File", "Save All");
    IdeFixture.idle();
    String a = A.replace("m()", "run()");
    // "m()" occurs three times in B: the override, super.m() and the call m(), and all three must
    // become run().
    String b = B.replace("m()", "run()");
    assertEquals(a, ide.disk("p/A.java"));
    assertEquals(b, ide.disk("p/B.java"));

    // From a read in the subclass; a name the class already has is refused.
    editor = ide.open("p/B.java");
    // The first "count" in B is the read in return count + 1, a field inherited from A.
    IdeFixture.caret(editor, "count", 0);
    ide.choose("Refactor", "Rename...");
    dialog = IdeFixture.dialog();
    IdeFixture.type(dialog, 0, "limit");
    assertFalse(IdeFixture.button(dialog, "OK").isEnabled());
    IdeFixture.type(dialog, 0, "total");
    IdeFixture.press(dialog, "OK");
    IdeFixture.settle();
    ide.choose("File", "Save All");
    IdeFixture.idle();
    // The replacements start from a and b, which already hold run(), so both renames must be on
    // disk.
    assertEquals(a.replace("count", "total"), ide.disk("p/A.java"));
    assertEquals(b.replace("count", "total"), ide.disk("p/B.java"));
  }

  @Test
  public void renamesAFieldsDocReference() throws Exception {
    String c = "package p;\n\n/** Holds {@link #count}. */\npublic class C {\n    int count;\n}\n";
    IdeFixture ide = IdeFixture.start(new String[0], "p/C.java", c);
    CodeEditor editor = ide.open("p/C.java");
    // "count;" places the caret on the field declaration rather than on the #count link.
    IdeFixture.caret(editor, "count;", 0);
    ide.choose("Refactor", "Rename...");
    JDialog dialog = IdeFixture.dialog();
    IdeFixture.type(dialog, 0, "total");
    IdeFixture.press(dialog, "OK");
    IdeFixture.settle();
    // The reference is rewritten qualified with the class name.
    assertEquals(c.replace("count;", "total;").replace("#count", "p.C#total"), IdeFixture.text(editor));
  }
}
