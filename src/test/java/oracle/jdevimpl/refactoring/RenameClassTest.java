package oracle.jdevimpl.refactoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import javax.swing.JDialog;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import oracle.ide.ceditor.CodeEditor;
import oracle.ide.log.LogManager;
import oracle.jdevimpl.refactoring.preview.PreviewLogPage;

import org.junit.Test;

public class RenameClassTest {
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
    IdeFixture.type(dialog, 0, "B");
    assertFalse(IdeFixture.button(dialog, "OK").isEnabled());
    IdeFixture.type(dialog, 0, "9x");
    assertFalse(IdeFixture.button(dialog, "OK").isEnabled());
    IdeFixture.type(dialog, 0, "Account");
    IdeFixture.press(dialog, "OK");
    IdeFixture.settle();
    String a = A.replace("A(", "Account(").replace("A ", "Account ");
    String b = B.replace("A a", "Account a").replace("A(", "Account(").replace("A.", "Account.");
    String r = R.replace("A", "Account");

    // Package, from the package clause, through the preview.
    CodeEditor editor = ide.open("p/Account.java");
    IdeFixture.caret(editor, "p;", 0);
    ide.choose("Refactor", "Rename...");
    dialog = IdeFixture.dialog();
    IdeFixture.type(dialog, 0, "q");
    IdeFixture.check(dialog, "Preview");
    IdeFixture.press(dialog, "OK");
    IdeFixture.settle();
    assertEquals(a, IdeFixture.text(editor));
    PreviewLogPage page = IdeFixture.edt(() -> (PreviewLogPage)LogManager.getLogManager().getSelectedPage());
    IdeFixture.press(page.getToolbar(), "Do Refactoring");
    IdeFixture.settle();
    a = a.replace("package p;", "package q;");
    b = b.replace("package p;", "package q;");
    r = r.replace("p.", "q.");

    // A Java file selected in the navigator renames its class.
    IdeFixture.edt(() -> {
      ide.window.refreshNavigator();
      JTree tree = ide.window.getNavigator().getTree();
      for (int i = 0; i < tree.getRowCount(); i++) {
        tree.expandRow(i);
        TreePath path = tree.getPathForRow(i);
        if ("B.java".equals(String.valueOf(path.getLastPathComponent()))) {
          tree.setSelectionPath(path);
        }
      }
      return null;
    });
    ide.choose("Refactor", "Rename...");
    dialog = IdeFixture.dialog();
    IdeFixture.type(dialog, 0, "Bank");
    IdeFixture.press(dialog, "OK");
    IdeFixture.settle();
    b = b.replace("class B", "class Bank");

    // File > Rename on a Java file, updating references, renames its class too.
    ide.open("q/Bank.java");
    ide.choose("File", "Rename...");
    dialog = IdeFixture.dialog();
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
    assertEquals(0, new File(ide.root, "p").list().length);
    assertEquals(2, new File(ide.root, "q").list().length);
  }
}
