/*
 * Drives Find Usages through the IDE fixture on three small files and checks the usages page's
 * tree as "file" and "file:line" labels. The labels come from findUsages, which opens the dialog,
 * ticks any boxes, presses OK and polls the selected log page until it stops running and its list
 * stops changing. The test then uses the page's Go to Source button and a double-click to check
 * where the editor opens, searches again on the class, constructor and field, searches a file
 * edited but not saved, and opens a second page to check that each page keeps its own selection.
 * Each check relies on the editor and page left active by the step before it.
 */
package oracle.jdevimpl.refactoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import oracle.ide.ceditor.CodeEditor;
import oracle.ide.log.LogManager;
import oracle.ide.log.LogPage;
import oracle.ide.view.View;
import oracle.jdevimpl.refactoring.preview.BackgroundUsagesLogPage;
import oracle.jdevimpl.refactoring.preview.model.UsageNode;

import org.junit.Test;

/** Search > Find Usages on a method, a class, a constructor and a field lists their usages. */
public class FindUsagesTest {
  private static final String A = "package p;\n\npublic class A {\n  public int f;\n\n"
      + "  public A() {\n  }\n\n  public void m() {\n  }\n}\n";
  private static final String B = "package p;\n\npublic class B {\n  void run() {\n"
      + "    A a = new A();\n    a.m();\n    a.m();\n    int x = a.f;\n  }\n}\n";
  private static final String C = "package p;\n\nclass C {\n}\n";

  @Test
  public void findUsagesListsTheUsagesByFileAndLine() throws Exception {
    IdeFixture ide = IdeFixture.start(new String[0], "p/A.java", A, "p/B.java", B, "p/C.java", C);
    CodeEditor editor = ide.open("p/A.java");

    // The caret lands on the "m" of the declaration, one character into " m()"; for a method the
    // listed usages are only the two calls, with no declaration line.
    IdeFixture.caret(editor, " m()", 0);
    assertEquals(Arrays.asList("p/B.java", "p/B.java:6", "p/B.java:7"), findUsages(ide));

    // Go to Source, once a line is chosen, opens its file at the usage.
    AbstractButton goToSource = IdeFixture.button(page().getToolbar(), "Go to Source");
    // Nothing is selected right after the search, so the button starts disabled.
    assertFalse(goToSource.isEnabled());
    IdeFixture.edt(() -> select(page().getTree(), "B.java:7"));
    assertTrue(goToSource.isEnabled());
    // The page is the selected one, so its toolbar is showing, which press() needs to find the
    // button.
    IdeFixture.press(page().getToolbar(), "Go to Source");
    CodeEditor atLine7 = IdeFixture.edt(() -> (CodeEditor)View.getActiveView());
    assertEquals(ide.node("p/B.java"), atLine7.getContext().getNode());
    assertEquals(B.lastIndexOf("m();"),
        (int)IdeFixture.edt(() -> atLine7.getFocusedEditorPane().getCaretPosition()));

    // Double-clicking a line opens its file at the usage.
    IdeFixture.edt(() -> {
      JTree tree = page().getTree();
      TreePath line = select(tree, "B.java:6");
      Rectangle bounds = tree.getPathBounds(line);
      // A click count of 2 at two pixels inside the row's bounds makes this a double-click on that
      // row.
      tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0,
          InputEvent.BUTTON1_DOWN_MASK, bounds.x + 2, bounds.y + 2, 2, false, MouseEvent.BUTTON1));
      return null;
    });
    // The editor opens later on the event thread, so the queue is drained before the active view
    // is read.
    IdeFixture.idle();
    CodeEditor opened = IdeFixture.edt(() -> (CodeEditor)View.getActiveView());
    assertEquals(ide.node("p/B.java"), opened.getContext().getNode());
    assertEquals(B.indexOf("m();"),
        (int)IdeFixture.edt(() -> opened.getFocusedEditorPane().getCaretPosition()));

    // The dialogs' defaults list the declaration of a class, constructor or field too.
    editor = ide.open("p/A.java");
    IdeFixture.caret(editor, " A {", 0);
    assertEquals(Arrays.asList("p/A.java", "p/A.java:3", "p/B.java", "p/B.java:5"), findUsages(ide));
    // The reused page's tab shows its new title.
    JTabbedPane tabs = ide.window.getLogTabs();
    assertEquals("Usages of A", IdeFixture.edt(() -> tabs.getTitleAt(tabs.getSelectedIndex())));

    IdeFixture.caret(editor, " A()", 0);
    assertEquals(Arrays.asList("p/A.java", "p/A.java:6", "p/B.java", "p/B.java:5"), findUsages(ide));

    IdeFixture.caret(editor, " f;", 0);
    assertEquals(Arrays.asList("p/A.java", "p/A.java:4", "p/B.java", "p/B.java:8"), findUsages(ide));

    // A file edited and not saved is searched as the editor shows it.
    CodeEditor c = ide.open("p/C.java");
    IdeFixture.edt(() -> {
      c.getFocusedEditorPane().getDocument()
          .insertString(C.indexOf("}"), "  void c(A a) {\n    a.m();\n  }\n", null);
      return null;
    });
    editor = ide.open("p/A.java");
    IdeFixture.caret(editor, " m()", 0);
    assertEquals(Arrays.asList("p/B.java", "p/B.java:6", "p/B.java:7", "p/C.java", "p/C.java:5"),
        findUsages(ide));

    // With two pages open, each page's Go to Source opens that page's chosen row.
    BackgroundUsagesLogPage first = page();
    IdeFixture.edt(() -> select(first.getTree(), "B.java:7"));
    IdeFixture.caret(editor, " A {", 0);
    // Ticking this box makes the search open a second page, so the first is not reused.
    assertEquals(Arrays.asList("p/A.java", "p/A.java:3", "p/B.java", "p/B.java:5", "p/C.java", "p/C.java:4"),
        findUsages(ide, "Show Results in a New Tab"));
    BackgroundUsagesLogPage second = page();
    assertTrue(second != first);
    IdeFixture.edt(() -> select(second.getTree(), "B.java:5"));
    assertTrue(IdeFixture.button(second.getToolbar(), "Go to Source").isEnabled());
    IdeFixture.press(second.getToolbar(), "Go to Source");
    CodeEditor atLine5 = IdeFixture.edt(() -> (CodeEditor)View.getActiveView());
    assertEquals(ide.node("p/B.java"), atLine5.getContext().getNode());
    assertEquals(B.indexOf("A a"), (int)IdeFixture.edt(() -> atLine5.getFocusedEditorPane().getCaretPosition()));
    // Selecting the first page's tab makes its toolbar showing again so press() can find the
    // button; that page has kept its B.java:7 selection.
    IdeFixture.edt(() -> {
      tabs.setSelectedComponent(first.getGUI());
      return null;
    });
    IdeFixture.press(first.getToolbar(), "Go to Source");
    CodeEditor atLine7Again = IdeFixture.edt(() -> (CodeEditor)View.getActiveView());
    assertEquals(B.lastIndexOf("m();"),
        (int)IdeFixture.edt(() -> atLine7Again.getFocusedEditorPane().getCaretPosition()));
  }

  /** Runs Search > Find Usages..., ticks the boxes, presses OK and returns the usages page's files and lines. */
  private static List<String> findUsages(IdeFixture ide, String... ticked) throws Exception {
    ide.choose("Search", "Find Usages...");
    javax.swing.JDialog dialog = IdeFixture.dialog();
    for (String box : ticked) {
      IdeFixture.check(dialog, box);
    }
    IdeFixture.press(dialog, "OK");
    List<String> labels = null;
    // Polls up to 300 times, 100 ms apart, about 30 s in all; a reading is returned only once the
    // page has stopped running and the next poll gives the same non-empty list.
    for (int i = 0; i < 300; i++) {
      Thread.sleep(100);
      BackgroundUsagesLogPage page = page();
      if (page != null && !page.isRunning()) {
        List<String> now = labels(ide, page);
        if (now.equals(labels) && !now.isEmpty()) {
          return now;
        }
        labels = now;
      }
    }
    // If the list never settles, the last reading is returned, which is null if no usages page was
    // ever selected, and the caller's assertEquals then fails.
    return labels;
  }

  /** Selects the row whose label ends with the text and returns its path. */
  private static TreePath select(JTree tree, String text) {
    TreePath line = null;
    // Every row is checked and the last matching one wins; with no match the selection is cleared
    // and null is returned.
    for (int row = 0; row < tree.getRowCount(); row++) {
      TreePath path = tree.getPathForRow(row);
      if (String.valueOf(path.getLastPathComponent()).endsWith(text)) {
        line = path;
      }
    }
    tree.setSelectionPath(line);
    return line;
  }

  /**
   * The selected log page, or null when no page is selected or it is another kind of page.
   */
  private static BackgroundUsagesLogPage page() {
    LogPage page = LogManager.getLogManager().getSelectedPage();
    return page instanceof BackgroundUsagesLogPage ? (BackgroundUsagesLogPage)page : null;
  }

  private static List<String> labels(IdeFixture ide, BackgroundUsagesLogPage page) throws Exception {
    // The trailing separator makes the stripped labels start at the package folder, e.g.
    // "p/B.java:6".
    String root = ide.root.getPath() + File.separator;
    return IdeFixture.edt(() -> {
      List<String> labels = new ArrayList<String>();
      collect((UsageNode)page.getTree().getModel().getRoot(), root, labels);
      return labels;
    });
  }

  private static void collect(UsageNode node, String root, List<String> labels) {
    // Only file and line nodes are listed; nodes of other types are walked through but add no
    // label.
    if (node.getNodeType() == UsageNode.Type.FILE || node.getNodeType() == UsageNode.Type.TEXT_LINE) {
      // After the root is removed, a label such as "p\B.java:6" on Windows becomes "p/B.java:6".
      labels.add(String.valueOf(node).replace(root, "").replace(File.separatorChar, '/'));
    }
    // Depth-first in child order, so each file's label comes right before its lines.
    for (int i = 0; i < node.getChildCount(); i++) {
      collect(node.getUsageNodeAt(i), root, labels);
    }
  }
}
