/*
 * Drives Introduce Constant and Introduce Field through their dialogs and compares the editor text
 * with the source after the expected edits. The first test chains three edits, each expected text
 * built on the last: a constant from a literal after a rejected name, a field from an expression,
 * and a field from a constructor parameter. The others cover a static method's parameter and a
 * case where OK must stay disabled.
 */
package oracle.jdevimpl.refactoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;

import oracle.ide.ceditor.CodeEditor;

import org.junit.Test;

public class IntroduceFieldTest {
  static final String A = "package p;\n\npublic class A {\n    A(int size) {\n        super();\n    }\n\n"
      + "    double square(double r) {\n        return r * r + 1;\n    }\n\n"
      + "    double area(double r) {\n        return 3.14159 * r * r;\n    }\n}\n";

  @Test
  public void introducesAConstantAFieldAndAFieldFromAParameter() throws Exception {
    IdeFixture ide = IdeFixture.start(new String[0], "p/A.java", A);
    CodeEditor editor = ide.open("p/A.java");
    IdeFixture.select(editor, "3.14159");
    ide.choose("Refactor", "Introduce Constant...");
    JDialog dialog = IdeFixture.dialog();
    // The name goes into the dialog's first text field; "1PI" begins with a digit and is not a
    // Java identifier, so OK stays disabled.
    IdeFixture.type(dialog, 0, "1PI");
    assertFalse(ok(dialog).isEnabled());
    IdeFixture.type(dialog, 0, "PI");
    IdeFixture.press(dialog, "OK");
    // The constant is placed just before area, the method that holds the selected literal, and the
    // literal's use becomes PI.
    String text = A.replace("    double area", "    private static final double PI = 3.14159;\n\n    double area")
        .replace("3.14159 * r", "PI * r");
    assertEquals(text, IdeFixture.text(editor));

    // The first "r * r" is in square, which comes before the "PI * r * r" in area.
    IdeFixture.select(editor, "r * r");
    ide.choose("Refactor", "Introduce Field...");
    dialog = IdeFixture.dialog();
    IdeFixture.type(dialog, 0, "sq");
    IdeFixture.press(dialog, "OK");
    // The field is assigned from the expression just before the return, and the expression's place
    // there becomes sq.
    text = text.replace("    double square", "    private double sq;\n\n    double square")
        .replace("        return r * r + 1;", "        sq = r * r;\n        return sq + 1;");
    assertEquals(text, IdeFixture.text(editor));

    // The first "size" is the constructor's parameter, and the caret lands one character into it.
    IdeFixture.caret(editor, "size", 0);
    ide.choose("Refactor", "Introduce Field...");
    dialog = IdeFixture.dialog();
    IdeFixture.type(dialog, 0, "size");
    IdeFixture.press(dialog, "OK");
    // The assignment goes after super(), since a constructor's explicit super call has to be its
    // first statement.
    text = text.replace("    A(int size) {\n        super();\n",
        "    private int size;\n\n    A(int size) {\n        super();\n        this.size = size;\n");
    assertEquals(text, IdeFixture.text(editor));
  }

  @Test
  public void setsTheStaticFieldFromAStaticMethodsParameter() throws Exception {
    String a = "package p;\n\npublic class A {\n    static void resize(int size) {\n    }\n}\n";
    IdeFixture ide = IdeFixture.start(new String[0], "p/A.java", a);
    CodeEditor editor = ide.open("p/A.java");
    // Occurrence 1 is used because occurrence 0 lies inside "resize"; the caret then lands on the
    // parameter.
    IdeFixture.caret(editor, "size", 1);
    ide.choose("Refactor", "Introduce Field...");
    JDialog dialog = IdeFixture.dialog();
    IdeFixture.type(dialog, 0, "size");
    IdeFixture.press(dialog, "OK");
    // In a static method the new field is static too, and the assignment qualifies it with the
    // class name, A.size.
    assertEquals(a.replace("    static void resize(int size) {\n",
        "    private static int size;\n\n    static void resize(int size) {\n        A.size = size;\n"),
        IdeFixture.text(editor));
  }

  @Test
  public void disablesOKWhenTheFieldCannotBeAssignedAnywhere() throws Exception {
    String a = "package p;\n\npublic class A {\n    A(int n, int m) {\n    }\n\n"
        + "    A(int n) {\n        this(n + 1, 0);\n    }\n}\n";
    IdeFixture ide = IdeFixture.start(new String[0], "p/A.java", a);
    CodeEditor editor = ide.open("p/A.java");
    // The expression is an argument of this(...), which Java requires to be the constructor's
    // first statement, so the new field has no place to be assigned before it.
    IdeFixture.select(editor, "n + 1");
    ide.choose("Refactor", "Introduce Field...");
    JDialog dialog = IdeFixture.dialog();
    IdeFixture.type(dialog, 0, "next");
    // The state is read while the dialog shows, and the assertion comes after Cancel, so the
    // dialog is closed even if the assertion fails.
    boolean enabled = ok(dialog).isEnabled();
    IdeFixture.press(dialog, "Cancel");
    assertFalse(enabled);
    assertEquals(a, IdeFixture.text(editor));
  }

  /**
   * Finds the showing OK button on the event thread so its enabled state can be read, and fails if
   * there is none.
   */
  private static AbstractButton ok(JDialog dialog) throws Exception {
    return IdeFixture.edt(() -> {
      List<AbstractButton> buttons = new ArrayList<AbstractButton>();
      IdeFixture.collect(dialog, AbstractButton.class, buttons);
      for (AbstractButton button : buttons) {
        if ("OK".equals(button.getText())) {
          return button;
        }
      }
      throw new AssertionError("No OK");
    });
  }
}
