/*
 * Tests the Move refactoring on classes, files and packages, driven through the Refactor menu and
 * a navigator drop, then checks the saved files. Each step is followed by settle, which polls
 * until no JDialog shows, so the next step does not start while a move still has a dialog open.
 * drag finds navigator rows by their labels through element and drops one onto another. The cases
 * cover moving a class to another package and splitting a second top-level class into its own
 * file, under the same or a new name. They also cover moving a file together with both its
 * classes, moving whole packages under another, and moving a class out of the unnamed package.
 */
package oracle.jdevimpl.refactoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import javax.swing.JDialog;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import oracle.ide.model.Element;

import org.junit.Test;

public class MoveClassesTest {
  static final String A = "package p;\n\npublic class A {\n    public static int one() {\n        return 1;\n    }\n}\n";
  static final String B = "package p;\n\nimport p.sub.E;\n\npublic class B {\n    E e;\n\n    int go() {\n        return A.one();\n    }\n}\n";
  static final String C = "package p;\n\nimport java.util.List;\n\nclass C {\n    List<D> all;\n}\n\nclass D {\n}\n";
  static final String E = "package p.sub;\n\npublic class E {\n}\n";

  @Test
  public void movesClassesFilesAndPackages() throws Exception {
    IdeFixture ide = IdeFixture.start(new String[0], "p/A.java", A, "p/B.java", B, "p/C.java", C, "p/sub/E.java", E);
    // The folder r is made first; it is the target of the moves, and drag later looks it up by its
    // navigator label, failing if no row r shows.
    new File(ide.root, "r").mkdir();

    // Move A to package r; the package it is in is refused.
    IdeFixture.caret(ide.open("p/A.java"), "A ", 0);
    ide.choose("Refactor", "Move...");
    JDialog dialog = IdeFixture.dialog();
    IdeFixture.type(dialog, 0, "p");
    // Typing the class's current package p leaves OK disabled, so a move to where the class
    // already is cannot be confirmed.
    assertFalse(IdeFixture.button(dialog, "OK").isEnabled());
    IdeFixture.type(dialog, 0, "r");
    IdeFixture.press(dialog, "OK");
    settle();

    // Move the second class D of C.java into a file of its own.
    IdeFixture.caret(ide.open("p/C.java"), "D {", 0);
    ide.choose("Refactor", "Move...");
    // No name is typed for D, so OK takes the dialog's defaults; the assertions below expect D in
    // p/D.java, still in package p.
    IdeFixture.press(IdeFixture.dialog(), "OK");
    settle();

    // Drag B.java onto the folder r.
    drag(ide, "B.java", "r");

    // Move package p.sub into r.
    IdeFixture.caret(ide.open("p/sub/E.java"), "sub", 0);
    // With the caret on sub in the package clause, Move acts on the package p.sub, and typing r
    // turns it into r.sub.
    ide.choose("Refactor", "Move...");
    dialog = IdeFixture.dialog();
    IdeFixture.type(dialog, 0, "r");
    IdeFixture.press(dialog, "OK");
    settle();

    ide.choose("File", "Save All");
    IdeFixture.idle();
    assertEquals(A.replace("package p;", "package r;"), ide.disk("r/A.java"));
    // B was dropped into r before p.sub moved, so its package line becomes r and its import of E
    // becomes r.sub.E.
    assertEquals("package r;\n\nimport r.sub.E;\n\npublic class B {\n    E e;\n\n    int go() {\n        return A.one();\n    }\n}\n",
                 ide.disk("r/B.java"));
    assertEquals("package p;\n\nimport java.util.List;\n\nclass C {\n    List<D> all;\n}\n", ide.disk("p/C.java"));
    // The new D.java takes C.java's package line and imports, including the List import.
    assertEquals("package p;\n\nimport java.util.List;\n\nclass D {\n}\n", ide.disk("p/D.java"));
    assertEquals(E.replace("p.sub", "r.sub"), ide.disk("r/sub/E.java"));
    // Neither moved source remains in p after the save.
    assertFalse(new File(ide.root, "p/A.java").exists() || new File(ide.root, "p/B.java").exists());
  }

  @Test
  public void renamesASecondClassMovedUnderANewName() throws Exception {
    // D gains an array of itself, a static field and a constructor, so the rename to Item is
    // checked in each of those places.
    String c = C.replace("class D {\n}", "class D {\n    D[] next = { new D() };\n    static int N;\n\n    D() {\n    }\n}");
    String u = "package p;\n\nclass U {\n    D d;\n    Object o = D.class;\n    int n = D.N;\n}\n";
    IdeFixture ide = IdeFixture.start(new String[0], "p/C.java", c, "p/U.java", u);
    IdeFixture.caret(ide.open("p/C.java"), "D {", 0);
    ide.choose("Refactor", "Move...");
    JDialog dialog = IdeFixture.dialog();
    // The first field of the dialog takes the new name Item for the moved class.
    IdeFixture.type(dialog, 0, "Item");
    IdeFixture.press(dialog, "OK");
    settle();
    ide.choose("File", "Save All");
    IdeFixture.idle();
    assertEquals("package p;\n\nimport java.util.List;\n\nclass C {\n    List<Item> all;\n}\n", ide.disk("p/C.java"));
    assertEquals("package p;\n\nimport java.util.List;\n\nclass Item {\n    Item[] next = { new Item() };\n    static int N;\n\n    Item() {\n    }\n}\n", ide.disk("p/Item.java"));
    // Every D in U, as a field type, in D.class and in D.N, becomes Item; a plain replace works
    // because U has no other capital D.
    assertEquals(u.replace("D", "Item"), ide.disk("p/U.java"));
  }

  @Test
  public void movesFileWithSecondClassAndTopLevelPackage() throws Exception {
    String u = "package q;\n\nimport p.A;\n\nclass U {\n    int one = A.one();\n}\n";
    IdeFixture ide = IdeFixture.start(new String[0], "p/A.java", A, "p/C.java", C, "q/U.java", u);

    // Move C, and D with it, into r.
    IdeFixture.caret(ide.open("p/C.java"), "C {", 0);
    ide.choose("Refactor", "Move...");
    JDialog dialog = IdeFixture.dialog();
    IdeFixture.type(dialog, 0, "r");
    IdeFixture.press(dialog, "OK");
    settle();

    // Move the top-level package p into r.
    IdeFixture.caret(ide.open("p/A.java"), "p;", 0);
    // The caret on p; in A's package clause selects the top-level package p, which by now holds
    // only A. Moving it into r makes it r.p, and U in q follows with its import p.A becoming
    // r.p.A.
    ide.choose("Refactor", "Move...");
    dialog = IdeFixture.dialog();
    IdeFixture.type(dialog, 0, "r");
    IdeFixture.press(dialog, "OK");
    settle();

    ide.choose("File", "Save All");
    IdeFixture.idle();
    assertEquals(C.replace("package p;", "package r;"), ide.disk("r/C.java"));
    assertEquals(A.replace("package p;", "package r.p;"), ide.disk("r/p/A.java"));
    assertEquals(u.replace("p.A", "r.p.A"), ide.disk("q/U.java"));
  }

  @Test
  public void movesClassOutOfDefaultPackage() throws Exception {
    String a = "public class A {\n    public int size() {\n        return 0;\n    }\n}\n";
    String b = "class B {\n    int go() {\n        A a = new A();\n        return a.size();\n    }\n}\n";
    // r/R.java gives r a source file before the move, so r already exists as a package when it is
    // typed as the target.
    IdeFixture ide = IdeFixture.start(new String[0], "A.java", a, "B.java", b, "r/R.java", "package r;\n\nclass R {\n}\n");

    // A.java chosen in the navigator moves to r; B, staying in the unnamed package, imports it.
    IdeFixture.edt(() -> {
      // The selection is made in the navigator instead of an editor, so Move acts on the chosen
      // file A.java.
      ide.window.refreshNavigator();
      ide.window.getNavigator().select(ide.node("A.java"));
      return null;
    });
    ide.choose("Refactor", "Move...");
    JDialog dialog = IdeFixture.dialog();
    IdeFixture.type(dialog, 0, "r");
    IdeFixture.press(dialog, "OK");
    settle();

    ide.choose("File", "Save All");
    IdeFixture.idle();
    // The moved file gains only a package clause and a blank line; the rest of its text is kept
    // unchanged.
    assertEquals("package r;\n\n" + a, ide.disk("r/A.java"));
    // B stays in the unnamed package and now needs an import to reach r.A.
    assertEquals("import r.A;\n\n" + b, ide.disk("B.java"));
  }

  /** Waits until no dialog shows. */
  static void settle() throws Exception {
    // Polls up to 200 times, 50 ms apart, so about 10 seconds, then fails instead of waiting
    // forever.
    for (int i = 0; i < 200; i++) {
      // Each check runs through IdeFixture.edt and reports whether any JDialog among all windows
      // is showing.
      boolean showing = IdeFixture.edt(() -> {
        for (java.awt.Window w : java.awt.Window.getWindows()) {
          if (w instanceof JDialog && w.isShowing()) {
            return true;
          }
        }
        return false;
      });
      if (!showing) {
        return;
      }
      Thread.sleep(50);
    }
    // Reached only if a dialog was still showing on every one of the 200 checks.
    throw new AssertionError("A dialog stays open");
  }

  /**
   * Drops the navigator row labelled from onto the row labelled to, as the navigator's drag and
   * drop does at the end of a mouse drag.
   */
  static void drag(IdeFixture ide, String from, String to) throws Exception {
    IdeFixture.edt(() -> {
      ide.window.refreshNavigator();
      JTree tree = ide.window.getNavigator().getTree();
      Element dragged = element(tree, from);
      Element target = element(tree, to);
      // The drop is posted with invokeLater, so it runs after this block returns; if it opens a
      // modal dialog, the edt call does not block, and the idle and settle calls below wait for
      // the drop instead.
      SwingUtilities.invokeLater(() -> ide.window.getNavigator().drop(new Element[] { dragged }, target));
      return null;
    });
    IdeFixture.idle();
    settle();
  }

  /**
   * Scans only the rows the tree currently shows and compares each node's user object, via
   * String.valueOf, with label. The first match wins, and if no row matches the test fails. Every
   * row's node must be a DefaultMutableTreeNode whose user object is an Element, or the casts
   * throw.
   */
  static Element element(JTree tree, String label) {
    for (int i = 0; i < tree.getRowCount(); i++) {
      Object user = ((DefaultMutableTreeNode)tree.getPathForRow(i).getLastPathComponent()).getUserObject();
      if (label.equals(String.valueOf(user))) {
        return (Element)user;
      }
    }
    throw new AssertionError("No row " + label);
  }
}
