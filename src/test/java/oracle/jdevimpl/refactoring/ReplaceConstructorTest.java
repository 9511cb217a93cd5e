/*
 * Covers Replace Constructor with Factory Method in three cases: a constructor with two plain
 * callers, constructors that still have calls a factory cannot take (an anonymous subclass
 * creation and a super(..) call), and creations nested in each other's arguments. Each test puts
 * the caret on the constructor, accepts the dialog and compares editor or disk text with the
 * sources changed by replacement.
 */
package oracle.jdevimpl.refactoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.text.JTextComponent;

import oracle.ide.ceditor.CodeEditor;

import org.junit.Test;

/** Refactor > Replace Constructor with Factory Method: creations call the new method. */
public class ReplaceConstructorTest {
  static final String P = "package p;\n\npublic class P {\n    int x, y;\n\n"
      + "    P(int x, int y) {\n        this.x = x;\n        this.y = y;\n    }\n}\n";
  static final String Q = "package p;\n\npublic class Q {\n    P a = new P(1, 2);\n"
      + "    P b = new P(1, 2);\n}\n";

  @Test
  public void replacesTheCreationsWithTheFactoryMethod() throws Exception {
    IdeFixture ide = IdeFixture.start(new String[0], "p/P.java", P, "p/Q.java", Q);
    // Q is opened before P so that its editor exists for checking unsaved text after the
    // refactoring.
    CodeEditor other = ide.open("p/Q.java");
    CodeEditor editor = ide.open("p/P.java");
    IdeFixture.caret(editor, "P(int", 0);
    ide.choose("Refactor", "Replace Constructor with Factory Method");
    JDialog dialog = IdeFixture.dialog();
    // The proposed name is "create" plus the class name, read from the first text component in the
    // dialog.
    assertEquals("createP", IdeFixture.edt(() -> {
      List<JTextComponent> fields = new ArrayList<JTextComponent>();
      IdeFixture.collect(dialog, JTextComponent.class, fields);
      return fields.get(0).getText();
    }));
    // An empty name and "1p", which starts with a digit, leave OK disabled; "createP" enables it.
    // idle is called after each typing before the button is read.
    IdeFixture.type(dialog, 0, "");
    IdeFixture.idle();
    assertFalse(IdeFixture.button(dialog, "OK").isEnabled());
    IdeFixture.type(dialog, 0, "1p");
    IdeFixture.idle();
    assertFalse(IdeFixture.button(dialog, "OK").isEnabled());
    IdeFixture.type(dialog, 0, "createP");
    IdeFixture.idle();
    assertTrue(IdeFixture.button(dialog, "OK").isEnabled());
    IdeFixture.press(dialog, "OK");

    assertEquals(Q.replace("new P(1, 2)", "P.createP(1, 2)"), IdeFixture.text(other));
    // The constructor becomes private. The factory goes right after the constructor body, the only
    // place "y;\n    }\n" occurs, since "int x, y;" is followed by a blank line.
    assertEquals(P.replace("    P(int x", "    private P(int x").replace("y;\n    }\n",
        "y;\n    }\n\n    public static P createP(int x, int y) {\n        return new P(x, y);\n    }\n"),
        IdeFixture.text(editor));
    ide.choose("File", "Save All");
    IdeFixture.idle();
    // After Save All the disk holds the same text the editor showed.
    assertEquals(IdeFixture.text(other), ide.disk("p/Q.java"));
  }

  static final String BOX = "package p;\n\npublic class Box {\n    Box(String s) {\n    }\n}\n";
  /**
   * one is a plain creation; two creates an anonymous subclass of Box.
   */
  static final String USE = "package p;\n\nclass Use {\n    Box one = new Box(\"one\");\n"
      + "    Box two = new Box(\"two\") {\n    };\n}\n";
  static final String PART = "package p;\n\nclass Part {\n    Part(int n) {\n    }\n}\n\n"
      + "class Wheel extends Part {\n    Wheel() {\n        super(4);\n    }\n}\n";

  @Test
  public void keepsTheAccessWhileCallsRemain() throws Exception {
    IdeFixture ide = IdeFixture.start(new String[0], "p/Box.java", BOX, "p/Use.java", USE, "p/Part.java", PART);
    // An anonymous subclass's creation and a super(..) call stay calls of the constructor.
    IdeFixture.caret(ide.open("p/Box.java"), "Box(String", 0);
    ide.choose("Refactor", "Replace Constructor with Factory Method");
    IdeFixture.press(IdeFixture.dialog(), "OK");
    IdeFixture.caret(ide.open("p/Part.java"), "Part(int", 0);
    ide.choose("Refactor", "Replace Constructor with Factory Method");
    IdeFixture.press(IdeFixture.dialog(), "OK");
    ide.choose("File", "Save All");
    IdeFixture.idle();

    // Only the plain creation is replaced; new Box("two") { } stays a constructor call.
    assertEquals(USE.replace("new Box(\"one\")", "Box.createBox(\"one\")"), ide.disk("p/Use.java"));
    // The constructor keeps package access instead of becoming private, because the anonymous
    // creation still calls it.
    assertEquals(BOX.replace("    }\n}", "    }\n\n    public static Box createBox(String s) {\n"
        + "        return new Box(s);\n    }\n}"), ide.disk("p/Box.java"));
    // Part's constructor is also left unprivate because Wheel's super(4) still calls it; only the
    // start of the file is compared.
    assertTrue(ide.disk("p/Part.java").startsWith("package p;\n\nclass Part {\n    Part(int n) {\n    }\n\n"
        + "    public static Part createPart(int n) {"));
  }

  /** A creation nested in another's arguments is replaced as well as the enclosing one. */
  @Test
  public void replacesNestedCreations() throws Exception {
    String node = "package p;\n\npublic class Node {\n    Node next;\n\n"
        + "    Node(Node next) {\n        this.next = next;\n    }\n}\n";
    String list = "package p;\n\nclass List {\n    Node head = new Node(new Node(null));\n}\n";
    IdeFixture ide = IdeFixture.start(new String[0], "p/Node.java", node, "p/List.java", list);
    IdeFixture.caret(ide.open("p/Node.java"), "Node(Node", 0);
    ide.choose("Refactor", "Replace Constructor with Factory Method");
    IdeFixture.press(IdeFixture.dialog(), "OK");
    ide.choose("File", "Save All");
    IdeFixture.idle();
    // Both the outer creation and the one passed as its argument become createNode calls.
    assertEquals(list.replace("new Node(new Node(null))", "Node.createNode(Node.createNode(null))"),
        ide.disk("p/List.java"));
  }
}
