/*
 * Calls RefactoringManager's public methods directly, each through IdeFixture.edt, and checks
 * editor text, saved files and listener events. The first test renames each overload of m in turn,
 * undoes and redoes, and renames a field while a registered URLHandler is consulted. It then has a
 * class rename onto the existing name p.B refused, renames A to Account and moves B to package r.
 * The second test checks that safeDeleteClasses on the second class of a file keeps the file and
 * its breakpoint. The third checks that a nested class cannot be renamed to its owner's name.
 */
package oracle.jdevimpl.refactoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.swing.SwingUtilities;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.ceditor.CodeEditor;
import oracle.ide.model.Project;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.refactoring.RefactoringManager;
import oracle.jdeveloper.refactoring.criteria.MoveClassesCriteria;
import oracle.jdeveloper.refactoring.events.RefactoringAdapter;
import oracle.jdeveloper.refactoring.events.RefactoringEvent;
import oracle.jdeveloper.refactoring.model.ProgressIndicator;
import oracle.jdeveloper.refactoring.model.SearchOperation;
import oracle.jdeveloper.refactoring.model.URLHandler;
import oracle.jdeveloper.refactoring.model.UsageModel;
import oracle.jdevimpl.runner.debug.Breakpoint;

import org.junit.Test;

/** RefactoringManager called as another addin calls it, in the running program. */
public class RefactoringManagerTest {
  static final String A = "package p;\n\npublic class A {\n    int count;\n\n    public void m() {\n        count++;\n    }\n\n    void m(int n) {\n        count += n;\n    }\n}\n";
  static final String B = "package p;\n\npublic class B {\n    void go(A a) {\n        a.m();\n        a.m(3);\n        a.count = 2;\n    }\n}\n";

  @Test
  public void renamesMovesAndUndoesWithEvents() throws Exception {
    IdeFixture ide = IdeFixture.start(new String[0], "p/A.java", A, "p/B.java", B);
    CodeEditor a = ide.open("p/A.java");
    CodeEditor b = ide.open("p/B.java");
    RefactoringManager manager = RefactoringManager.getRefactoringManager();
    Context context = IdeFixture.edt(() -> new Context(Ide.getActiveWorkspace(), Ide.getActiveProject()));
    // The listener adds ids wherever the manager fires its events, while the test thread reads the
    // list, so the list is synchronized.
    List<Integer> events = Collections.synchronizedList(new ArrayList<Integer>());
    manager.addRefactoringListener(new RefactoringAdapter() {
      public void beforeDo(RefactoringEvent e) { events.add(e.getId()); }
      public void afterDo(RefactoringEvent e) { events.add(e.getId()); }
      public void beforeUndo(RefactoringEvent e) { events.add(e.getId()); }
      public void afterUndo(RefactoringEvent e) { events.add(e.getId()); }
    });

    // An empty parameter type array picks the no-argument m(), so m(int) and the call a.m(3) are
    // left alone.
    assertTrue(IdeFixture.edt(() -> manager.renameMethod(context, "p.A", "m", "run", new String[0])));
    assertEquals(A.replace("m()", "run()"), IdeFixture.text(a));
    assertEquals(B.replace("m()", "run()"), IdeFixture.text(b));
    // beforeDo and afterDo each record one id, so one rename leaves two entries, in that order.
    assertEquals("[4, 5]", events.toString());

    ide.choose("Edit", "Undo");
    IdeFixture.idle();
    assertEquals(A, IdeFixture.text(a));
    assertEquals(B, IdeFixture.text(b));
    // Undo adds the beforeUndo and afterUndo pair after the two entries of the rename.
    assertEquals("[4, 5, 6, 7]", events.toString());
    ide.choose("Edit", "Redo");
    IdeFixture.idle();
    assertEquals(B.replace("m()", "run()"), IdeFixture.text(b));
    ide.choose("Edit", "Undo");
    IdeFixture.idle();
    // A primitive parameter type names the overload.
    assertTrue(IdeFixture.edt(() -> manager.renameMethod(context, "p.A", "m", "add", new String[] { "int" })));
    assertEquals(A.replace("m(int", "add(int"), IdeFixture.text(a));
    assertEquals(B.replace("m(3)", "add(3)"), IdeFixture.text(b));
    ide.choose("Edit", "Undo");
    IdeFixture.idle();

    List<String> asked = Collections.synchronizedList(new ArrayList<String>());
    URLHandler handler = new URLHandler() {
      // The handler returns null from chooseURLs and an empty UsageModel from findUsages; the test
      // counts only that chooseURLs was called once, and the assertions below show the rename
      // still reached B.
      public HashSet chooseURLs(SearchOperation operation, Project project, ProgressIndicator progress) {
        asked.add(operation.getCriteria().getShortTitle());
        return null;
      }

      public UsageModel findUsages(SearchOperation operation, Project project, URL[] urls, ProgressIndicator progress) {
        return new UsageModel();
      }
    };
    // Registered with 0.5 as its second argument and unregistered right after the field rename, so
    // later steps do not consult it.
    manager.registerUrlHandler(handler, 0.5);
    assertTrue(IdeFixture.edt(() -> manager.renameField(context, "p.A", "int", "count", "total")));
    assertEquals(1, asked.size());
    manager.unregisterUrlHandler(handler);
    assertEquals(A.replace("count", "total"), IdeFixture.text(a));
    assertEquals(B.replace("count", "total"), IdeFixture.text(b));
    ide.choose("Edit", "Undo");
    IdeFixture.idle();

    // Renaming p.A onto the existing p.B shows a modal dialog, so the call runs later on the event
    // thread as a FutureTask; calling it through IdeFixture.edt would block before OK could be
    // pressed.
    FutureTask<Boolean> taken = new FutureTask<Boolean>(() -> manager.renameClasses(context, Collections.singletonMap("p.A", "p.B")));
    SwingUtilities.invokeLater(taken);
    IdeFixture.press(IdeFixture.dialog(), "OK");
    // get waits for the call to finish once OK is pressed; it returns false and A is left
    // unchanged.
    assertFalse(taken.get());
    assertEquals(A, IdeFixture.text(a));
    assertTrue(IdeFixture.edt(() -> manager.renameClasses(context, Collections.singletonMap("p.A", "p.Account"))));
    assertEquals(B.replace("A a", "Account a"), IdeFixture.text(b));
    ide.choose("File", "Save All");
    IdeFixture.idle();
    assertEquals(A.replace("class A", "class Account"), ide.disk("p/Account.java"));
    // The class rename also renames the file: after saving, A.java is gone and Account.java holds
    // the class.
    assertFalse(new File(ide.root, "p/A.java").exists());

    MoveClassesCriteria criteria = new MoveClassesCriteria(false, false, null, null);
    // Moves p.B to r.B under the same name; the saved B gains an import of p.Account because it
    // has left A's package.
    criteria.addClassMove(JavaManager.getJavaManager(context.getProject()), "p", "B", "r", "B");
    assertTrue(IdeFixture.edt(() -> manager.moveClasses(context, criteria, false)));
    ide.choose("File", "Save All");
    IdeFixture.idle();
    assertEquals("package r;\n\nimport p.Account;\n\npublic class B {\n    void go(Account a) {\n        a.m();\n        a.m(3);\n        a.count = 2;\n    }\n}\n",
                 ide.disk("r/B.java"));
  }

  @Test
  public void safeDeletesOneOfTwoClassesInAFile() throws Exception {
    IdeFixture ide = IdeFixture.start(new String[0], "p/A.java", A + "\nclass Helper {\n}\n");
    CodeEditor a = ide.open("p/A.java");
    IdeFixture.caret(a, "count++", 0);
    ide.choose("Debug", "Toggle Breakpoint");
    IdeFixture.idle();
    // Breakpoints are looked up by the active project's URL; the list is kept by reference and
    // checked again after the delete.
    List<?> breakpoints = (List<?>)Breakpoint.allBreakpoints().get(Ide.getActiveProject().getURL());
    assertEquals(1, breakpoints.size());
    RefactoringManager manager = RefactoringManager.getRefactoringManager();
    Context context = IdeFixture.edt(() -> new Context(Ide.getActiveWorkspace(), Ide.getActiveProject()));
    assertTrue(IdeFixture.edt(() -> manager.safeDeleteClasses(context,
        new SourceClass[] { JavaManager.getJavaManager(context.getProject()).getSourceClass("p.Helper") })));
    ide.choose("File", "Save All");
    IdeFixture.idle();
    // A survives, and so does its breakpoint: only Helper was deleted, not the file.
    assertEquals(A.trim(), ide.disk("p/A.java").trim());
    assertEquals(1, breakpoints.size());
  }

  @Test
  public void refusesToRenameANestedClassOutOfItsOwner() throws Exception {
    String outer = "package p;\n\npublic class Outer {\n    static class In {\n    }\n}\n";
    IdeFixture ide = IdeFixture.start(new String[0], "p/Outer.java", outer);
    CodeEditor editor = ide.open("p/Outer.java");
    RefactoringManager manager = RefactoringManager.getRefactoringManager();
    Context context = IdeFixture.edt(() -> new Context(Ide.getActiveWorkspace(), Ide.getActiveProject()));
    // Renaming p.Outer.In to p.Outer would give it its owner's name, so the call returns false and
    // the source stays unchanged.
    assertFalse(IdeFixture.edt(() -> manager.renameClasses(context, Collections.singletonMap("p.Outer.In", "p.Outer"))));
    assertEquals(outer, IdeFixture.text(editor));
  }
}
