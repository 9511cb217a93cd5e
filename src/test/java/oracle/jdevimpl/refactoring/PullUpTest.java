/*
 * Tests Pull Members Up from Sub into Base through the members dialog, checking the saved sources
 * and Undo. Rows are ticked in the dialog's table by their text. Column 0 selects a member, and
 * column 2, going by the results of the second test, makes a method go up as abstract. foreground
 * reads a row's colour from the table model, to check that n is flagged while get(), which reads
 * n, is pulled up with its body, and not once get() goes up as abstract. A third test checks that
 * the imports a pulled member needs follow it into the superclass.
 */
package oracle.jdevimpl.refactoring;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JTable;

import oracle.ide.ceditor.CodeEditor;
import oracle.jdevimpl.refactoring.oprs.movemember.MoveMemberTableModel;

import org.junit.Test;

public class PullUpTest {
  static final String BASE = "package p;\n\npublic class Base {\n}\n";
  static final String SUB =
    "package p;\n\npublic class Sub extends Base {\n    int n;\n\n    int get() {\n        return n;\n    }\n}\n";

  @Test
  public void pullsAFieldAndAMethodUp() throws Exception {
    IdeFixture ide = IdeFixture.start(new String[0], "p/Base.java", BASE, "p/Sub.java", SUB);
    CodeEditor sub = ide.open("p/Sub.java");
    IdeFixture.caret(sub, "get", 0); // the method at the caret comes checked
    ide.choose("Refactor", "Pull Members Up...");
    JDialog dialog = IdeFixture.dialog();
    IdeFixture.cell(dialog, 1, "n", 0, Boolean.TRUE);
    IdeFixture.press(dialog, "OK");
    IdeFixture.settle();
    ide.choose("File", "Save All");
    IdeFixture.idle();
    // Base gains get first and then n, with no blank line between them, and their text is kept as
    // it stood in Sub.
    assertEquals("package p;\n\npublic class Base {\n    int get() {\n        return n;\n    }\n    int n;\n}\n",
        ide.disk("p/Base.java"));
    assertEquals("package p;\n\npublic class Sub extends Base {\n}\n", ide.disk("p/Sub.java"));
    // A single Undo reverts the pull-up in both files.
    ide.choose("Edit", "Undo");
    IdeFixture.idle();
    assertEquals(SUB, IdeFixture.text(sub));
    assertEquals(BASE, IdeFixture.text(ide.open("p/Base.java")));
  }

  @Test
  public void pullsAMethodUpAsAbstractAndFlagsWhatItUses() throws Exception {
    IdeFixture ide = IdeFixture.start(new String[0], "p/Base.java", BASE, "p/Sub.java", SUB);
    CodeEditor sub = ide.open("p/Sub.java");
    IdeFixture.caret(sub, "Sub", 0);
    ide.choose("Refactor", "Pull Members Up...");
    JDialog dialog = IdeFixture.dialog();
    IdeFixture.cell(dialog, 1, "get()", 0, Boolean.TRUE);
    // Pulling get() alone flags n in red, because the method reads a field that would be left
    // behind.
    assertEquals(Color.RED, IdeFixture.edt(() -> foreground(dialog, "n")));
    IdeFixture.cell(dialog, 1, "get()", 2, Boolean.TRUE);
    // With get() marked abstract in column 2, its body no longer moves, so n is no longer flagged.
    assertEquals(null, IdeFixture.edt(() -> foreground(dialog, "n")));
    IdeFixture.press(dialog, "OK");
    IdeFixture.settle();
    ide.choose("File", "Save All");
    IdeFixture.idle();
    // Base becomes abstract to hold the abstract get(), while Sub's text stays exactly as it was.
    assertEquals("package p;\n\npublic abstract class Base {\n    abstract int get();\n}\n",
        ide.disk("p/Base.java"));
    assertEquals(SUB, ide.disk("p/Sub.java"));
  }

  @Test
  public void takesTheImportsAMemberNeeds() throws Exception {
    IdeFixture ide = IdeFixture.start(new String[0], "p/Base.java", BASE,
        "q/Helper.java", "package q;\n\npublic class Helper {\n}\n",
        "q/Sub.java", "package q;\n\nimport java.util.List;\nimport p.Base;\n\n"
        + "public class Sub extends Base {\n    List<Helper> all() {\n        return null;\n    }\n}\n");
    CodeEditor sub = ide.open("q/Sub.java");
    IdeFixture.caret(sub, "Sub", 0);
    ide.choose("Refactor", "Pull Members Up...");
    JDialog dialog = IdeFixture.dialog();
    IdeFixture.cell(dialog, 1, "all()", 0, Boolean.TRUE);
    IdeFixture.press(dialog, "OK");
    IdeFixture.settle();
    ide.choose("File", "Save All");
    IdeFixture.idle();
    // Base in package p gains imports for List and q.Helper, and the pulled method is written
    // protected, as the saved text shows.
    assertEquals("package p;\n\nimport java.util.List;\nimport q.Helper;\n\npublic class Base {\n"
        + "    protected List<Helper> all() {\n        return null;\n    }\n}\n", ide.disk("p/Base.java"));
  }

  /** The colour the members table flags a row with (null: not flagged). */
  static Color foreground(JDialog dialog, String rowText) {
    // Only the first JTable found in the dialog is used, and its model must be a
    // MoveMemberTableModel, or the cast throws.
    List<JTable> tables = new ArrayList<JTable>();
    IdeFixture.collect(dialog, JTable.class, tables);
    MoveMemberTableModel model = (MoveMemberTableModel)tables.get(0).getModel();
    for (int row = 0; row < model.getRowCount(); row++) {
      // Rows are matched by prefix on column 1, so a short text such as n picks the first row
      // whose label starts with it.
      if (String.valueOf(model.getValueAt(row, 1)).startsWith(rowText)) {
        return model.getCellForeground(row, 1);
      }
    }
    throw new AssertionError("No row " + rowText);
  }
}
