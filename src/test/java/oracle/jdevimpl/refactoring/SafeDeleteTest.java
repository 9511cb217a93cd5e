/*
 * Tests Safe Delete and the Delete command. Members with no usages are removed at once; a member
 * with usages opens a dialog that offers to view them or ignore them; deleting a file goes through
 * a confirm dialog that counts usages. The helpers poll until the expected state appears or a
 * limit passes. Editor text is compared after lines collapses blank-line runs.
 */
package oracle.jdevimpl.refactoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;

import oracle.ide.Ide;
import oracle.ide.ceditor.CodeEditor;

import org.junit.Test;

public class SafeDeleteTest {
  /**
   * unused and the private u() are never referenced; used is read in m(), and B calls m().
   */
  static final String A = "package p;\n\npublic class A {\n    int used = 1;\n    int unused = 2;\n\n"
      + "    private void u() {\n    }\n\n    public void m() {\n        used++;\n    }\n}\n";
  static final String B = "package p;\n\npublic class B {\n    void go() {\n        new A().m();\n    }\n}\n";

  @Test
  public void deletesEnumConstantsWithTheirCommas() throws Exception {
    String e = "package p;\n\npublic enum E {\n    RED, GREEN, BLUE, GRAY\n}\n";
    IdeFixture ide = IdeFixture.start(new String[0], "p/E.java", e);
    CodeEditor editor = ide.open("p/E.java");
    IdeFixture.caret(editor, "GREEN", 0);
    ide.choose("Refactor", "Safe Delete...");
    // Deleting GREEN also removes the comma after it, so "GREEN, " goes as one piece.
    String withoutGreen = e.replace("GREEN, ", "");
    assertEquals(withoutGreen, awaitText(editor, withoutGreen));
    IdeFixture.caret(editor, "RED", 0);
    ide.choose("Refactor", "Safe Delete...");
    // RED is now the first constant, followed by BLUE, and its trailing comma goes with it.
    String withoutRed = withoutGreen.replace("RED, ", "");
    assertEquals(withoutRed, awaitText(editor, withoutRed));
  }

  @Test
  public void deletesWhatIsUnusedAndWarnsOfUsages() throws Exception {
    IdeFixture ide = IdeFixture.start(new String[0], "p/A.java", A, "p/B.java", B,
        "p/C.java", "package p;\n\npublic class C {\n}\n");
    CodeEditor editor = ide.open("p/A.java");
    IdeFixture.caret(editor, "u()", 0);
    ide.choose("Refactor", "Safe Delete...");
    String withoutU = A.replace("    private void u() {\n    }\n\n", "");
    assertEquals(withoutU, awaitText(editor, withoutU));

    IdeFixture.caret(editor, "unused", 0);
    ide.choose("Refactor", "Safe Delete...");
    String withoutUnused = withoutU.replace("    int unused = 2;\n", "");
    assertEquals(withoutUnused, awaitText(editor, withoutUnused));

    IdeFixture.caret(editor, "m()", 0);
    ide.choose("Refactor", "Safe Delete...");
    JDialog dialog = dialog("Safe Delete");
    // The dialog title names the method qualified by package and class.
    assertEquals("Safe Delete p.A.m()", dialog.getTitle());
    IdeFixture.press(dialog, "View Usages");
    IdeFixture.idle();
    // View Usages leaves the text unchanged, so lines is compared directly without waiting.
    assertEquals(withoutUnused, lines(IdeFixture.text(editor)));
    // B.java, where m() is called, appears among the log tab labels.
    assertTrue(labels(ide.window.getLogTabs()).toString().contains("B.java"));

    // unused is already gone, so the first "used" is the field declaration.
    IdeFixture.caret(editor, "used", 0);
    ide.choose("Refactor", "Safe Delete...");
    IdeFixture.press(dialog("Safe Delete"), "Ignore");
    // Ignore deletes the declaration despite the read; only its line is removed and used++ in m()
    // stays.
    String withoutUsed = withoutUnused.replace("    int used = 1;\n", "");
    assertEquals(withoutUsed, awaitText(editor, withoutUsed));

    File c = new File(ide.root, "p/C.java");
    IdeFixture.edt(() -> ide.window.getNavigator().select(ide.node("p/C.java")));
    ide.choose("Refactor", "Safe Delete...");
    dialog = dialog("Confirm Delete");
    // C has no usages, so the count must read 0 before OK is pressed.
    waitForStatus(dialog, "Usages found: 0");
    IdeFixture.press(dialog, "OK");
    IdeFixture.idle();
    assertFalse(c.exists());
    // The file is gone both from disk and from the active project's children.
    assertFalse(inProject("C.java"));

    IdeFixture.edt(() -> ide.window.getNavigator().select(ide.node("p/A.java")));
    ide.choose("Edit", "Delete");
    dialog = dialog("Confirm Delete");
    waitForStatus(dialog, "Usages found: 2");
    IdeFixture.press(dialog, "Show Usages");
    assertTrue(labels(dialog).contains(new File(ide.root, "p/B.java").getPath()));
    // Cancel leaves A.java in place even though usages were shown.
    IdeFixture.press(dialog, "Cancel");
    assertTrue(new File(ide.root, "p/A.java").exists());
  }

  static boolean inProject(String name) throws Exception {
    return IdeFixture.edt(() -> {
      for (java.util.Iterator<oracle.ide.model.Node> i = Ide.getActiveProject().getChildren(); i.hasNext();) {
        // The match on "/" + name keeps a file such as XC.java from counting as C.java.
        if (i.next().getURL().getPath().endsWith("/" + name)) {
          return true;
        }
      }
      return false;
    });
  }

  /** The text with runs of blank lines made one blank line (a deleted member leaves its line breaks). */
  static String lines(String text) {
    // A newline followed by one or more lines that hold only whitespace becomes exactly one blank
    // line, so "a\n\n  \nb" becomes "a\n\nb"; a single blank line stays as it is.
    return text.replaceAll("\n(\\s*\n)+", "\n\n");
  }

  /** The editor's text (blank line runs made one) once it is the expected text, or after 10 s. */
  static String awaitText(CodeEditor editor, String expected) throws Exception {
    String text = lines(IdeFixture.text(editor));
    // Up to 100 tries 100 ms apart. The last text is returned even if it never matched, so the
    // caller's assertEquals shows the difference.
    for (int i = 0; i < 100 && !text.equals(expected); i++) {
      Thread.sleep(100);
      text = lines(IdeFixture.text(editor));
    }
    return text;
  }

  /** The texts of the labels and tree rows under the component. */
  static List<String> labels(java.awt.Component component) throws Exception {
    // Runs on the event thread. Label texts come first, then every visible tree row as its last
    // path component's string.
    return IdeFixture.edt(() -> {
      List<String> texts = new ArrayList<String>();
      List<JLabel> labels = new ArrayList<JLabel>();
      IdeFixture.collect(component, JLabel.class, labels);
      for (JLabel label : labels) {
        texts.add(label.getText());
      }
      List<javax.swing.JTree> trees = new ArrayList<javax.swing.JTree>();
      IdeFixture.collect(component, javax.swing.JTree.class, trees);
      for (javax.swing.JTree tree : trees) {
        for (int i = 0; i < tree.getRowCount(); i++) {
          texts.add(String.valueOf(tree.getPathForRow(i).getLastPathComponent()));
        }
      }
      return texts;
    });
  }

  /** Waits for the dialog whose title starts with title. */
  static JDialog dialog(String title) throws Exception {
    // Up to 200 tries 50 ms apart, then AssertionError. String.valueOf turns a null title into
    // "null", so startsWith never meets a null.
    for (int i = 0; i < 200; i++) {
      JDialog dialog = IdeFixture.edt(() -> {
        for (java.awt.Window w : java.awt.Window.getWindows()) {
          if (w instanceof JDialog && w.isShowing() && String.valueOf(((JDialog)w).getTitle()).startsWith(title)) {
            return (JDialog)w;
          }
        }
        return null;
      });
      if (dialog != null) {
        return dialog;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("No dialog " + title);
  }

  static void waitForStatus(JDialog dialog, String status) throws Exception {
    for (int i = 0; i < 100 && !labels(dialog).contains(status); i++) {
      Thread.sleep(100);
    }
    // The failure message lists the labels that were found.
    assertTrue(labels(dialog).toString(), labels(dialog).contains(status));
  }
}
