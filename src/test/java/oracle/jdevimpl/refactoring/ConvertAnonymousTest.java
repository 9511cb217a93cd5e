/*
 * Converts the anonymous Runnable in A.go into a named member class, then checks the editor text,
 * the saved file and Undo. The dialog is first given the taken name Taken and then an empty name,
 * and both must leave OK disabled before the valid name Printer is entered.
 */
package oracle.jdevimpl.refactoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.swing.JDialog;

import oracle.ide.ceditor.CodeEditor;

import org.junit.Test;

/** Refactor > Convert Anonymous to Inner Class: a member class with a field for a captured local. */
public class ConvertAnonymousTest {
  /**
   * go declares a local msg that run() reads, so the new class must capture it. A already has a
   * member class Taken, whose name the dialog must refuse.
   */
  static final String A = "package p;\n\npublic class A {\n    void go() {\n"
      + "        String msg = \"hi\";\n"
      + "        Runnable r = new Runnable() {\n            public void run() {\n"
      + "                System.out.println(msg);\n            }\n        };\n"
      + "        r.run();\n    }\n\n    class Taken {\n    }\n}\n";

  @Test
  public void convertsAnAnonymousClass() throws Exception {
    IdeFixture ide = IdeFixture.start(new String[0], "p/A.java", A);
    CodeEditor editor = ide.open("p/A.java");
    IdeFixture.caret(editor, "System", 0);
    ide.choose("Refactor", "Convert Anonymous to Inner Class...");
    JDialog dialog = IdeFixture.dialog();
    IdeFixture.type(dialog, 0, "Taken");
    IdeFixture.idle();
    assertFalse(IdeFixture.button(dialog, "OK").isEnabled());
    IdeFixture.type(dialog, 0, "");
    IdeFixture.idle();
    assertFalse(IdeFixture.button(dialog, "OK").isEnabled());
    IdeFixture.type(dialog, 0, "Printer");
    IdeFixture.idle();
    IdeFixture.press(dialog, "OK");
    // The anonymous expression becomes new Printer(msg). A static class Printer, holding msg in a
    // final field set by its constructor, is added after Taken.
    String converted = A.replace("new Runnable() {\n            public void run() {\n"
        + "                System.out.println(msg);\n            }\n        };", "new Printer(msg);")
        .replace("    class Taken {\n    }\n", "    class Taken {\n    }\n\n"
        + "    static class Printer implements Runnable {\n        private final String msg;\n\n"
        + "        Printer(String msg) {\n            this.msg = msg;\n        }\n\n"
        + "        public void run() {\n            System.out.println(msg);\n        }\n    }\n");
    // The editor is checked before saving and the disk after Save All. A single Undo then brings
    // the editor back to A.
    assertEquals(converted, IdeFixture.text(editor));
    ide.choose("File", "Save All");
    IdeFixture.idle();
    assertEquals(converted, ide.disk("p/A.java"));
    ide.choose("Edit", "Undo");
    IdeFixture.idle();
    assertEquals(A, IdeFixture.text(editor));
  }
}
