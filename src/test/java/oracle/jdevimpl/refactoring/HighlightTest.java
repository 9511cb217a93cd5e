package oracle.jdevimpl.refactoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.text.Highlighter;

import oracle.ide.ceditor.CodeEditor;

import org.junit.Test;

public class HighlightTest {
  static final String A = "package p;\n\npublic class A {\n    int count;\n\n    void m() {\n"
      + "        count = count + 1;\n    }\n\n    int go() {\n        m();\n        m();\n"
      + "        return count;\n    }\n}\n";
  static final String B = "package p;\n\nimport java.util.function.Supplier;\n\npublic class B implements Runnable {\n"
      + "    Supplier<String> s = () -> {\n        return \"\";\n    };\n\n    public void run() {\n    }\n\n"
      + "    Runnable self() {\n        return this;\n    }\n}\n";

  @Test
  public void highlightsTheUsagesOfAFieldAndAMethodAndClears() throws Exception {
    IdeFixture ide = IdeFixture.start(new String[0], "p/A.java", A, "p/B.java", B);
    CodeEditor editor = ide.open("p/A.java");
    IdeFixture.caret(editor, "count", 0);
    ide.choose("Search", "Highlight Usages");
    IdeFixture.idle();
    assertEquals("[37 count, 68 count, 76 count, 150 count]", highlights(editor));
    IdeFixture.key(editor, "ctrl shift E");
    assertEquals("[]", highlights(editor));
    assertFalse(ide.enabled("Search", "Clear Highlighting"));

    // On a supertype, the uses as that type; a return inside a lambda is not one of them.
    CodeEditor b = ide.open("p/B.java");
    IdeFixture.caret(b, "Runnable {", 0);
    ide.choose("Search", "Highlight Usages");
    IdeFixture.idle();
    assertEquals("[75 Runnable, 162 run, 214 this]", highlights(b));

    // In auto mode the highlights follow the caret.
    ide.choose("Search", "Auto Highlight Usages");
    IdeFixture.idle();
    IdeFixture.caret(editor, "count", 2);
    assertEquals("[37 count, 68 count, 76 count, 150 count]", highlights(editor, "count"));
    IdeFixture.caret(editor, "m()", 1);
    assertEquals("[54 m, 117 m, 130 m]", highlights(editor, " m"));
  }

  /** The highlights once they hold the text (they follow the caret after a delay), or after 5 s. */
  static String highlights(CodeEditor editor, String text) throws Exception {
    String ranges = highlights(editor);
    for (int i = 0; i < 50 && !ranges.contains(text); i++) {
      Thread.sleep(100);
      ranges = highlights(editor);
    }
    return ranges;
  }

  /** The highlighted ranges of the editor pane, each as its start offset and text. */
  static String highlights(CodeEditor editor) throws Exception {
    return IdeFixture.edt(() -> {
      List<String> ranges = new ArrayList<String>();
      for (Highlighter.Highlight h : editor.getFocusedEditorPane().getHighlighter().getHighlights()) {
        ranges.add(h.getStartOffset() + " " + editor.getText(h.getStartOffset(), h.getEndOffset() - h.getStartOffset()));
      }
      Collections.sort(ranges, (a, b) -> Integer.parseInt(a.split(" ")[0]) - Integer.parseInt(b.split(" ")[0]));
      return ranges.toString();
    });
  }
}
