package oracle.jdevimpl.refactoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import javax.swing.JDialog;

import oracle.ide.ceditor.CodeEditor;

import org.junit.Test;

public class MoveClassesTest {
  static final String A = "package p;\n\npublic class A {\n    public static int one() {\n        return 1;\n    }\n}\n";
  static final String B = "package p;\n\npublic class B {\n    int go() {\n        return A.one();\n    }\n}\n";

  @Test
  public void movesAClassToAnotherPackage() throws Exception {
    IdeFixture ide = IdeFixture.start(new String[0], "p/A.java", A, "p/B.java", B);
    new File(ide.root, "r").mkdir();
    CodeEditor editor = ide.open("p/A.java");
    IdeFixture.caret(editor, "A ", 0);
    ide.choose("Refactor", "Move...");
    JDialog dialog = IdeFixture.dialog();
    IdeFixture.type(dialog, 0, "r");
    IdeFixture.press(dialog, "OK");
    ide.choose("File", "Save All");
    IdeFixture.idle();
    assertEquals(A.replace("package p;", "package r;"), ide.disk("r/A.java"));
    assertEquals(B.replace("package p;\n", "package p;\n\nimport r.A;\n"), ide.disk("p/B.java"));
    assertFalse(new File(ide.root, "p/A.java").exists());
  }

  @Test
  public void refusesTheSamePackage() throws Exception {
    IdeFixture ide = IdeFixture.start(new String[0], "p/A.java", A);
    IdeFixture.caret(ide.open("p/A.java"), "A ", 0);
    ide.choose("Refactor", "Move...");
    JDialog dialog = IdeFixture.dialog();
    IdeFixture.type(dialog, 0, "p");
    assertFalse(IdeFixture.button(dialog, "OK").isEnabled());
    IdeFixture.press(dialog, "Cancel");
  }

  @Test
  public void movesASecondaryClassToAFileOfItsOwn() throws Exception {
    String c = "package p;\n\nimport java.util.List;\n\nclass C {\n    List<D> all;\n}\n\nclass D {\n}\n";
    IdeFixture ide = IdeFixture.start(new String[0], "p/C.java", c);
    CodeEditor editor = ide.open("p/C.java");
    IdeFixture.caret(editor, "D {", 0);
    ide.choose("Refactor", "Move...");
    JDialog dialog = IdeFixture.dialog();
    IdeFixture.press(dialog, "OK");
    ide.choose("File", "Save All");
    IdeFixture.idle();
    assertEquals("package p;\n\nimport java.util.List;\n\nclass C {\n    List<D> all;\n}\n", ide.disk("p/C.java"));
    assertEquals("package p;\n\nimport java.util.List;\n\nclass D {\n}\n", ide.disk("p/D.java"));
  }

  @Test
  public void movesAPackage() throws Exception {
    String e = "package p.sub;\n\npublic class E {\n}\n";
    String f = "package p;\n\nimport p.sub.E;\n\nclass F {\n    E e;\n}\n";
    IdeFixture ide = IdeFixture.start(new String[0], "p/sub/E.java", e, "p/F.java", f);
    new File(ide.root, "r").mkdir();
    CodeEditor editor = ide.open("p/sub/E.java");
    IdeFixture.caret(editor, "sub", 0);
    ide.choose("Refactor", "Move...");
    JDialog dialog = IdeFixture.dialog();
    IdeFixture.type(dialog, 0, "r");
    IdeFixture.press(dialog, "OK");
    ide.choose("File", "Save All");
    IdeFixture.idle();
    assertEquals(e.replace("p.sub", "r.sub"), ide.disk("r/sub/E.java"));
    assertEquals(f.replace("p.sub", "r.sub"), ide.disk("p/F.java"));
  }
}
