/*
 * Drives the IDE through three class renames, a package rename and a file-only rename over a
 * three-file project, checking editor text, the preview tree and the files on disk. The expected
 * texts live in the locals a, b and r, built from the constants by string replacement and updated
 * after each step. So every step assumes all the earlier ones took effect, and the steps must run
 * in this order inside one test. lines turns the preview tree's line rows into plain strings for
 * comparison.
 */
package oracle.jdevimpl.refactoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import oracle.ide.ceditor.CodeEditor;
import oracle.ide.log.LogManager;
import oracle.jdevimpl.refactoring.preview.PreviewLogPage;
import oracle.jdevimpl.refactoring.preview.model.UsageNode;
import oracle.jdevimpl.refactoring.preview.model.UsagesLeaf;

import org.junit.Test;

public class RenameClassTest {
  /**
   * B creates an A and calls A.one(), and R, in another package, imports p.A. A rename of A must
   * therefore change all three files.
   */
  static final String A = "package p;\n\npublic class A {\n    public A() {\n    }\n\n    public static int one() {\n        return 1;\n    }\n}\n";
  static final String B = "package p;\n\npublic class B {\n    A a = new A();\n\n    int go() {\n        return A.one();\n    }\n}\n";
  static final String R = "package r;\n\nimport p.A;\n\nclass R {\n    A a;\n}\n";

  @Test
  public void renamesAClassAPackageAndFiles() throws Exception {
    IdeFixture ide = IdeFixture.start(new String[0], "p/A.java", A, "p/B.java", B, "r/R.java", R);

    // Class, from its name in the editor; a name taken or not an identifier is refused.
    IdeFixture.caret(ide.open("p/A.java"), "A ", 0);
    ide.choose("Refactor", "Rename...");
    JDialog dialog = IdeFixture.dialog();
    // B already names a class in package p and "9x" is not a Java identifier, so OK stays disabled
    // for both.
    IdeFixture.type(dialog, 0, "B");
    assertFalse(IdeFixture.button(dialog, "OK").isEnabled());
    IdeFixture.type(dialog, 0, "9x");
    assertFalse(IdeFixture.button(dialog, "OK").isEnabled());
    IdeFixture.type(dialog, 0, "Account");
    IdeFixture.press(dialog, "OK");
    IdeFixture.settle();
    // "A(" catches the constructor and "A " the class header, giving "public class Account {" and
    // "public Account() {"; "public static int one()" has neither pattern.
    String a = A.replace("A(", "Account(").replace("A ", "Account ");
    // The three patterns hit the field type, the creation new A() and the call A.one(); "class B"
    // is left alone.
    String b = B.replace("A a", "Account a").replace("A(", "Account(").replace("A.", "Account.");
    // R contains capital A only in the import and the field type, so replacing every A is exact.
    String r = R.replace("A", "Account");

    // Package, from the package clause, through the preview.
    CodeEditor editor = ide.open("p/Account.java");
    // With the caret on the package clause, Rename acts on package p rather than on a class.
    IdeFixture.caret(editor, "p;", 0);
    ide.choose("Refactor", "Rename...");
    dialog = IdeFixture.dialog();
    IdeFixture.type(dialog, 0, "q");
    // With Preview checked, OK only lists the changes, so the next assertion finds the editor
    // still showing package p.
    IdeFixture.check(dialog, "Preview");
    IdeFixture.press(dialog, "OK");
    IdeFixture.settle();
    assertEquals(a, IdeFixture.text(editor));
    // The selected log page must be the preview page, or the cast fails.
    PreviewLogPage page = IdeFixture.edt(() -> (PreviewLogPage)LogManager.getLogManager().getSelectedPage());
    // A moved file's row shows its package clause, one line as other rows do.
    assertEquals(Arrays.asList("package p;", "package p;", "import p.Account;"),
        IdeFixture.edt(() -> lines(page.getTree())));
    // Do Refactoring applies the previewed package rename.
    IdeFixture.press(page.getToolbar(), "Do Refactoring");
    IdeFixture.settle();
    a = a.replace("package p;", "package q;");
    b = b.replace("package p;", "package q;");
    // "p." matches only the import, turning it into q.Account; "package r;" does not change.
    r = r.replace("p.", "q.");

    // A Java file selected in the navigator renames its class.
    IdeFixture.edt(() -> {
      // The navigator is refreshed so that it shows the files moved into q.
      ide.window.refreshNavigator();
      JTree tree = ide.window.getNavigator().getTree();
      for (int i = 0; i < tree.getRowCount(); i++) {
        // Expanding a row adds its children below it, and getRowCount is re-read on every pass, so
        // the loop also visits those new rows.
        tree.expandRow(i);
        TreePath path = tree.getPathForRow(i);
        if ("B.java".equals(String.valueOf(path.getLastPathComponent()))) {
          tree.setSelectionPath(path);
        }
      }
      // The lambda returns null only to fit the value-returning form that edt takes.
      return null;
    });
    ide.choose("Refactor", "Rename...");
    dialog = IdeFixture.dialog();
    IdeFixture.type(dialog, 0, "Bank");
    IdeFixture.press(dialog, "OK");
    IdeFixture.settle();
    // The class is renamed to Bank, and its file is then found as q/Bank.java.
    b = b.replace("class B", "class Bank");

    // File > Rename on a Java file, updating references, renames its class too.
    ide.open("q/Bank.java");
    ide.choose("File", "Rename...");
    dialog = IdeFixture.dialog();
    // This path opens two dialogs: one to pick how to rename, then one for the new name.
    IdeFixture.check(dialog, "Rename the file and update references.");
    IdeFixture.press(dialog, "OK");
    dialog = IdeFixture.dialog();
    IdeFixture.type(dialog, 0, "Branch");
    IdeFixture.press(dialog, "OK");
    IdeFixture.settle();
    b = b.replace("class Bank", "class Branch");

    ide.choose("File", "Save All");
    IdeFixture.idle();
    assertEquals(a, ide.disk("q/Account.java"));
    assertEquals(b, ide.disk("q/Branch.java"));
    assertEquals(r, ide.disk("r/R.java"));
    // Both files moved out of p, leaving it empty; q holds exactly Account.java and Branch.java.
    assertEquals(0, new File(ide.root, "p").list().length);
    assertEquals(2, new File(ide.root, "q").list().length);

    // File > Rename, the file only: the file is renamed as it is, and its editor's tab follows.
    CodeEditor rEditor = ide.open("r/R.java");
    ide.choose("File", "Rename...");
    dialog = IdeFixture.dialog();
    IdeFixture.check(dialog, "Rename the file only, do not update references.");
    IdeFixture.press(dialog, "OK");
    dialog = IdeFixture.dialog();
    // A file-only rename keeps the content, so S.java still declares class R and matches r.
    IdeFixture.type(dialog, 0, "S.java");
    IdeFixture.press(dialog, "OK");
    assertEquals(r, ide.disk("r/S.java"));
    assertFalse(new File(ide.root, "r/R.java").exists());
    assertEquals("S.java", IdeFixture.edt(() -> {
      // The tab title is found through the JTabbedPane that is the parent of the editor's GUI.
      JTabbedPane tabs = (JTabbedPane)rEditor.getGUI().getParent();
      return tabs.getTitleAt(tabs.indexOfComponent(rEditor.getGUI()));
    }));
  }

  /** The text each line row of the tree shows. */
  static List<String> lines(JTree tree) {
    // Every row's last path component is cast to UsageNode, so the tree may hold only such nodes.
    // Only rows whose user object is a UsagesLeaf produce a line, copied one char at a time from
    // the attributed string and trimmed.
    List<String> lines = new ArrayList<String>();
    for (int i = 0; i < tree.getRowCount(); i++) {
      Object leaf = ((UsageNode)tree.getPathForRow(i).getLastPathComponent()).getUserObject();
      if (leaf instanceof UsagesLeaf) {
        AttributedCharacterIterator text = ((UsagesLeaf)leaf).getAttributedString().getIterator();
        StringBuilder line = new StringBuilder();
        for (char c = text.first(); c != CharacterIterator.DONE; c = text.next()) {
          line.append(c);
        }
        lines.add(line.toString().trim());
      }
    }
    return lines;
  }
}
