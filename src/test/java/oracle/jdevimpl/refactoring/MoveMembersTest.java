/*
 * Tests moving members between classes with Move: static and instance methods, fields and member
 * classes, then checks the saved sources of both classes and of their callers. Each step is
 * followed by MoveClassesTest.settle, so the next Refactor choice starts with no dialog showing.
 * The cases cover rewriting calls, for example A.twice to C.twice, and turning an instance call
 * into a call on the parameter or on a field. They also cover qualifying members that stay behind,
 * making a member class top-level with its outer instance passed to the constructor, and keeping a
 * generic return type.
 */
package oracle.jdevimpl.refactoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JDialog;

import org.junit.Test;

public class MoveMembersTest {
  static final String A = "package p;\n\npublic class A {\n    static final int TWO = 2;\n\n    static int twice(int x) {\n        return x * 2;\n    }\n\n    int size(C c) {\n        return c.n + 1;\n    }\n\n    static class In {\n        int k;\n    }\n}\n";
  static final String B = "package p;\n\npublic class B {\n    int go() {\n        A.In in = new A.In();\n        return A.twice(2) + new A().size(new C());\n    }\n}\n";
  static final String C = "package p;\n\npublic class C {\n    int n;\n}\n";

  @Test
  public void movesStaticAndInstanceMembersAndInnerClasses() throws Exception {
    IdeFixture ide = IdeFixture.start(new String[0], "p/A.java", A, "p/B.java", B, "p/C.java", C);

    // Move the static method twice (ticked, the caret is on it) and the static field TWO to C.
    IdeFixture.caret(ide.open("p/A.java"), "twice", 0);
    ide.choose("Refactor", "Move...");
    JDialog dialog = IdeFixture.dialog();
    IdeFixture.type(dialog, 0, "p.C");
    // Ticks the row TWO in the dialog's members table, so the field moves together with twice.
    IdeFixture.cell(dialog, 1, "TWO", 0, Boolean.TRUE);
    IdeFixture.press(dialog, "OK");
    MoveClassesTest.settle();

    // Move the instance method size to its parameter's class C, replacing its calls.
    IdeFixture.caret(ide.open("p/A.java"), "size", 0);
    ide.choose("Refactor", "Move...");
    dialog = IdeFixture.dialog();
    // With Replace All Calls checked, B's new A().size(new C()) becomes new C().size(): the
    // argument becomes the receiver.
    IdeFixture.check(dialog, "Replace All Calls");
    IdeFixture.press(dialog, "OK");
    MoveClassesTest.settle();

    // Move the member class In to the top level.
    IdeFixture.caret(ide.open("p/A.java"), "In ", 0);
    ide.choose("Refactor", "Move...");
    // No target is typed, so In goes to the top level with the defaults and lands in p/In.java.
    IdeFixture.press(IdeFixture.dialog(), "OK");
    MoveClassesTest.settle();

    ide.choose("File", "Save All");
    IdeFixture.idle();
    // After all three moves A keeps no members.
    assertEquals("package p;\n\npublic class A {\n}\n", ide.disk("p/A.java"));
    // A.In becomes plain In now that In is top-level in the same package.
    assertEquals("package p;\n\npublic class B {\n    int go() {\n        In in = new In();\n        return C.twice(2) + new C().size();\n    }\n}\n", ide.disk("p/B.java"));
    // The moved members follow C's field n, and size reads n directly because the former parameter
    // c is now the receiver.
    assertEquals("package p;\n\npublic class C {\n    int n;\n    static final int TWO = 2;\n\n"
                 + "    static int twice(int x) {\n        return x * 2;\n    }\n\n    int size() {\n        return n + 1;\n    }\n}\n", ide.disk("p/C.java"));
    assertEquals("package p;\n\nclass In {\n    int k;\n}\n", ide.disk("p/In.java"));
  }

  @Test
  public void movedBodyKeepsStayingMembersAndQualifiedCreationKeepsItsOuter() throws Exception {
    String a = "package p;\n\npublic class A {\n    static int base = 1;\n\n    static int one() {\n        return 1;\n    }\n\n    static int twice(int x) {\n        return x * 2 + base + one();\n    }\n\n    class Part {\n    }\n}\n";
    // a.new Part() is a creation with an explicit outer instance, which has to survive Part's move
    // to the top level.
    String b = "package p;\n\npublic class B {\n    int go(A a) {\n        A.Part part = a.new Part();\n        return A.twice(2);\n    }\n}\n";
    IdeFixture ide = IdeFixture.start(new String[0], "p/A.java", a, "p/B.java", b, "p/C.java", C);

    // Move twice to C without base and one, which stay; then the member class Part to the top level.
    IdeFixture.caret(ide.open("p/A.java"), "twice", 0);
    ide.choose("Refactor", "Move...");
    JDialog dialog = IdeFixture.dialog();
    IdeFixture.type(dialog, 0, "p.C");
    IdeFixture.press(dialog, "OK");
    MoveClassesTest.settle();
    IdeFixture.caret(ide.open("p/A.java"), "Part", 0);
    ide.choose("Refactor", "Move...");
    IdeFixture.press(IdeFixture.dialog(), "OK");
    MoveClassesTest.settle();

    ide.choose("File", "Save All");
    IdeFixture.idle();
    assertEquals("package p;\n\npublic class A {\n    static int base = 1;\n\n    static int one() {\n        return 1;\n    }\n}\n", ide.disk("p/A.java"));
    // The outer instance moves into the argument list: a.new Part() becomes new Part(a).
    assertEquals("package p;\n\npublic class B {\n    int go(A a) {\n        Part part = new Part(a);\n        return C.twice(2);\n    }\n}\n", ide.disk("p/B.java"));
    // base and one were not moved, so the moved body reaches them through A.
    assertEquals("package p;\n\npublic class C {\n    int n;\n\n    static int twice(int x) {\n        return x * 2 + A.base + A.one();\n    }\n}\n", ide.disk("p/C.java"));
  }

  /** Moved to its field's class, every call in a file is redirected through the field. */
  @Test
  public void redirectsEveryCallThroughTheField() throws Exception {
    String a = "package p;\n\npublic class A {\n    C c = new C();\n\n    int size() {\n        return c.n + 1;\n    }\n}\n";
    // Two calls in one expression check that each of them is redirected, not only the first.
    String b = "package p;\n\npublic class B {\n    int go(A a) {\n        return a.size() + a.size();\n    }\n}\n";
    IdeFixture ide = IdeFixture.start(new String[0], "p/A.java", a, "p/B.java", b, "p/C.java", C);
    IdeFixture.caret(ide.open("p/A.java"), "size", 0);
    ide.choose("Refactor", "Move...");
    JDialog dialog = IdeFixture.dialog();
    IdeFixture.check(dialog, "Replace All Calls");
    IdeFixture.press(dialog, "OK");
    MoveClassesTest.settle();
    ide.choose("File", "Save All");
    IdeFixture.idle();
    // a.size() becomes a.c.size(): the caller reaches the new owner through A's field c.
    assertEquals(b.replace("a.size()", "a.c.size()"), ide.disk("p/B.java"));
  }

  @Test
  public void movedMethodKeepsTheTypeArgumentsOfItsReturnType() throws Exception {
    String a = "package p;\n\nimport java.util.List;\n\npublic class A {\n    C c = new C();\n\n"
        + "    List<String> names() {\n        return c.names;\n    }\n}\n";
    String c = "package p;\n\nimport java.util.List;\n\npublic class C {\n    List<String> names;\n}\n";
    IdeFixture ide = IdeFixture.start(new String[0], "p/A.java", a, "p/C.java", c);
    IdeFixture.caret(ide.open("p/A.java"), "names()", 0);
    ide.choose("Refactor", "Move...");
    IdeFixture.press(IdeFixture.dialog(), "OK");
    MoveClassesTest.settle();
    ide.choose("File", "Save All");
    IdeFixture.idle();
    // The moved method's return type is written fully qualified as java.util.List<String> with its
    // type argument kept, and c.names in the body becomes names.
    assertEquals(c.replace("names;\n", "names;\n\n    java.util.List<String> names() {\n        return names;\n    }\n"),
        ide.disk("p/C.java"));
  }

  @Test
  public void movedProtectedInnerClassLosesProtectedAndSetsItsOuterFieldAfterSuper() throws Exception {
    // In is protected, calls super() explicitly and reads the outer field size, so the moved class
    // needs the outer instance as a constructor parameter.
    String a = "package p;\n\npublic class A {\n    int size;\n\n"
        + "    protected class In {\n        int k;\n\n        In() {\n            super();\n            k = size;\n        }\n    }\n}\n";
    IdeFixture ide = IdeFixture.start(new String[0], "p/A.java", a);
    IdeFixture.caret(ide.open("p/A.java"), "In {", 0);
    ide.choose("Refactor", "Move...");
    IdeFixture.press(IdeFixture.dialog(), "OK");
    MoveClassesTest.settle();

    ide.choose("File", "Save All");
    IdeFixture.idle();
    String in = ide.disk("p/In.java");
    // The file text is the failure message. The check needs the protected modifier gone and this.a
    // = a right after super(), since Java requires the super() call to be the constructor's first
    // statement.
    assertTrue(in, in.contains("\nclass In {") && in.contains("In(A a) {\n        super();\n        this.a = a;\n"));
  }
}
