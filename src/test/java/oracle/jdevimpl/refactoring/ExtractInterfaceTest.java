/*
 * Extracts interface Sized from A, holding only size(), with Replace Usages on. B only calls
 * size(), so its parameter switches to the interface. OK stays disabled with no name, and with the
 * name of the existing class B, which also shows a message.
 */
package oracle.jdevimpl.refactoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.JDialog;

import oracle.ide.ceditor.CodeEditor;

import org.junit.Test;

public class ExtractInterfaceTest {
  static final String A = "package p;\n\npublic class A {\n    public int size() {\n        return 0;\n    }\n\n"
    + "    public void clear() {\n    }\n}\n";
  static final String B = "package p;\n\npublic class B {\n    int count(A a) {\n        return a.size();\n    }\n}\n";

  @Test
  public void extractsAnInterfaceAndUsesItWherePossible() throws Exception {
    IdeFixture ide = IdeFixture.start(new String[0], "p/A.java", A, "p/B.java", B);
    CodeEditor editor = ide.open("p/A.java");
    IdeFixture.caret(editor, "A", 0);
    ide.choose("Refactor", "Extract Interface...");
    JDialog dialog = IdeFixture.dialog();
    assertFalse(IdeFixture.button(dialog, "OK").isEnabled());
    IdeFixture.type(dialog, 1, "B");
    assertFalse(IdeFixture.button(dialog, "OK").isEnabled());
    assertTrue(IdeFixture.labels(dialog).contains("A class named B already exists in the package."));
    IdeFixture.type(dialog, 1, "Sized");
    // With a free name and size() ticked, OK becomes enabled. clear() is not ticked, so it stays
    // only in A.
    IdeFixture.treeCheck(dialog, "size()");
    assertTrue(IdeFixture.button(dialog, "OK").isEnabled());
    IdeFixture.check(dialog, "Replace Usages");
    IdeFixture.press(dialog, "OK");
    IdeFixture.settle();
    ide.choose("File", "Save All");
    IdeFixture.idle();
    // The interface method is written without public and without a body, and A only gains
    // implements Sized.
    assertEquals("package p;\n\npublic interface Sized {\n    int size();\n}\n", ide.disk("p/Sized.java"));
    assertEquals(A.replace("class A", "class A implements Sized"), ide.disk("p/A.java"));
    assertEquals(B.replace("(A a)", "(Sized a)"), ide.disk("p/B.java"));
  }
}
