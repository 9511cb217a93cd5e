package oracle.jdevimpl.refactoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.JDialog;

import oracle.ide.ceditor.CodeEditor;

import org.junit.Test;

public class UseSupertypeTest {
  static final String U = "package p;\n\npublic class U {\n    double f(Sq a) {\n        return a.area();\n    }\n\n"
      + "    double g(Sq b) {\n        return b.side();\n    }\n\n"
      // The first use of c takes a Shape, the second needs a Sq, so c stays Sq.
      + "    double h(Sq c) {\n        return ratio(c, c);\n    }\n\n"
      + "    double ratio(Shape s, Sq q) {\n        return s.area() / q.side();\n    }\n\n"
      // d is returned as a Shape, but also from a lambda that must give a Sq, so d stays Sq.
      + "    Shape k(Sq d) {\n        java.util.function.Supplier<Sq> give = () -> {\n            return d;\n        };\n"
      + "        return d;\n    }\n}\n";

  @Test
  public void usesTheInterfaceWherePossible() throws Exception {
    IdeFixture ide = IdeFixture.start(new String[0],
        "p/Shape.java", "package p;\n\npublic interface Shape {\n    double area();\n}\n",
        "p/Sq.java", "package p;\n\npublic class Sq implements Shape {\n    double s;\n\n"
            + "    public double area() {\n        return s * s;\n    }\n\n    public double side() {\n        return s;\n    }\n}\n",
        "p/U.java", U);
    CodeEditor editor = ide.open("p/Sq.java");
    IdeFixture.caret(editor, "Sq", 0);
    ide.choose("Refactor", "Use Supertype Where Possible...");
    JDialog dialog = IdeFixture.dialog();
    // The supertypes are listed, the first chosen; Preview starts off.
    assertTrue(IdeFixture.labels(dialog).contains("Supertype:"));
    assertFalse(IdeFixture.button(dialog, "Preview").isSelected());
    IdeFixture.press(dialog, "OK");
    IdeFixture.settle();
    ide.choose("File", "Save All");
    IdeFixture.idle();
    assertEquals(U.replace("Sq a", "Shape a"), ide.disk("p/U.java"));
  }
}
