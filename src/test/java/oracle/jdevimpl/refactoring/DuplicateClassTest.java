/*
 * Duplicates class A as p.ACopy through Refactor > Duplicate Class. OK must be enabled only for a
 * usable new name. After OK, the test checks that an editor is open on the copy, and that saving
 * writes the copy while A stays unchanged in both the editor and on disk. okEnabled reads the OK
 * button inside an edt call.
 */
package oracle.jdevimpl.refactoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;

import oracle.ide.ceditor.CodeEditor;
import oracle.ide.editor.Editor;
import oracle.ide.editor.EditorManager;

import org.junit.Test;

public class DuplicateClassTest {
  static final String A = "package p;\n\npublic class A {\n    private int n;\n\n    public A() {\n        this(1);\n    }\n\n"
      + "    public A(int n) {\n        this.n = n;\n    }\n\n    public int twice() {\n        return n * 2;\n    }\n}\n";

  @Test
  public void duplicatesAClassUnderANewName() throws Exception {
    // p/B.java exists so that entering p.B names a class already present, which must keep OK
    // disabled.
    IdeFixture ide = IdeFixture.start(new String[0], "p/A.java", A, "p/B.java", "package p;\n\nclass B {\n}\n");
    CodeEditor editor = ide.open("p/A.java");
    IdeFixture.caret(editor, "A {", 0);
    ide.choose("Refactor", "Duplicate Class...");
    JDialog dialog = IdeFixture.dialog();
    IdeFixture.type(dialog, 0, "");
    assertFalse(okEnabled(dialog));
    IdeFixture.type(dialog, 0, "p.B");
    assertFalse(okEnabled(dialog));
    IdeFixture.type(dialog, 0, "p.ACopy");
    assertTrue(okEnabled(dialog));
    IdeFixture.press(dialog, "OK");
    // Passes only if some open editor's node path ends with /p/ACopy.java.
    assertTrue(IdeFixture.edt(() -> {
      for (Editor e : EditorManager.getEditorManager().getAllEditors()) {
        if (e.getContext().getNode().getURL().getPath().endsWith("/p/ACopy.java")) {
          return true;
        }
      }
      return false;
    }));
    ide.choose("File", "Save All");
    IdeFixture.idle();
    // Every "A(" becomes "ACopy(", covering both constructors, and "class A" becomes "class
    // ACopy". this(1), the field and twice() keep their text.
    assertEquals(A.replace("A(", "ACopy(").replace("class A", "class ACopy"), ide.disk("p/ACopy.java"));
    assertEquals(A, IdeFixture.text(editor));
    assertEquals(A, ide.disk("p/A.java"));
  }

  /**
   * Returns the enabled state of the first button in the dialog whose text is OK, and fails with
   * an AssertionError if there is none.
   */
  static boolean okEnabled(JDialog dialog) throws Exception {
    return IdeFixture.edt(() -> {
      List<AbstractButton> buttons = new ArrayList<AbstractButton>();
      IdeFixture.collect(dialog, AbstractButton.class, buttons);
      for (AbstractButton button : buttons) {
        if ("OK".equals(button.getText())) {
          return button.isEnabled();
        }
      }
      throw new AssertionError("No OK button");
    });
  }
}
