/*
 * Tests Introduce Resource, which replaces a string literal in p.A with a lookup in a properties
 * bundle, each test started with the "-abracadabra" argument. The first test offers the key BYE,
 * which the bundle already holds, and checks the refusal message. It then retries with HELLO and
 * checks both the saved source and the saved bundle. The second test clears the bundle file choice
 * and cancels the prompt that follows, leaving the editor unchanged. The third test checks how the
 * escape in a literal such as "Tab\there" reaches the bundle, and the key TAB_THERE built from its
 * words.
 */
package oracle.jdevimpl.refactoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.swing.JDialog;

import oracle.ide.ceditor.CodeEditor;

import org.junit.Test;

public class IntroduceResourceTest {
  static final String A = "package p;\n\npublic class A {\n    String t = \"Hello\";\n}\n";

  @Test
  public void movesAStringIntoTheBundle() throws Exception {
    IdeFixture ide = IdeFixture.start(new String[] { "-abracadabra" }, "p/A.java", A,
        "p/Messages.properties", "BYE=Bye\n");
    CodeEditor editor = ide.open("p/A.java");
    IdeFixture.caret(editor, "Hello", 0);
    ide.choose("Refactor", "Introduce Resource...");
    JDialog dialog = IdeFixture.dialog();
    // Combo index 0 chooses the bundle file by its full path under the fixture's root, and text
    // field index 1 takes the key.
    IdeFixture.combo(dialog, 0, new File(ide.root, "p/Messages.properties").getPath());
    IdeFixture.type(dialog, 1, "BYE");
    IdeFixture.press(dialog, "OK");
    // Pressing OK with an existing key brings up a separate message dialog instead of applying the
    // change.
    JDialog refused = IdeFixture.dialog();
    assertTrue(IdeFixture.labels(refused).startsWith("BYE already exists.\n"));
    IdeFixture.press(refused, "OK");
    // Once the refusal is dismissed, the edit dialog is fetched again so the key can be retyped.
    dialog = IdeFixture.dialog();
    IdeFixture.type(dialog, 1, "HELLO");
    IdeFixture.press(dialog, "OK");
    IdeFixture.settle();
    ide.choose("File", "Save All");
    IdeFixture.idle();
    assertEquals(A.replace("\"Hello\"", "p.Messages.getString(p.Messages.HELLO)"), ide.disk("p/A.java"));
    String bundle = ide.disk("p/Messages.properties");
    // The bundle's first line is dropped before comparing, so only the entries are checked; the
    // existing BYE entry stays first and HELLO follows it.
    assertEquals("BYE=Bye\nHELLO=Hello\n", bundle.substring(bundle.indexOf('\n') + 1));
  }

  @Test
  public void asksAgainWhenNoFileIsGiven() throws Exception {
    IdeFixture ide = IdeFixture.start(new String[] { "-abracadabra" }, "p/A.java", A);
    CodeEditor editor = ide.open("p/A.java");
    IdeFixture.caret(editor, "Hello", 0);
    ide.choose("Refactor", "Introduce Resource...");
    JDialog dialog = IdeFixture.dialog();
    // Passing null leaves no bundle file chosen, so OK leads to another dialog, which is
    // cancelled, and the source stays as it was.
    IdeFixture.combo(dialog, 0, null);
    IdeFixture.press(dialog, "OK");
    IdeFixture.press(IdeFixture.dialog(), "Cancel");
    IdeFixture.settle();
    assertEquals(A, IdeFixture.text(editor));
  }

  @Test
  public void putsTheCharactersOfTheLiteralsEscapesInTheBundle() throws Exception {
    String a = A.replace("\"Hello\"", "\"Tab\\there\"");
    IdeFixture ide = IdeFixture.start(new String[] { "-abracadabra" }, "p/A.java", a,
        "p/Messages.properties", "");
    IdeFixture.caret(ide.open("p/A.java"), "Tab", 0);
    ide.choose("Refactor", "Introduce Resource...");
    JDialog dialog = IdeFixture.dialog();
    IdeFixture.combo(dialog, 0, new File(ide.root, "p/Messages.properties").getPath());
    // No key is typed here, so the key comes from the dialog's own default; the assertion expects
    // TAB_THERE.
    IdeFixture.press(dialog, "OK");
    IdeFixture.settle();
    ide.choose("File", "Save All");
    IdeFixture.idle();
    String bundle = ide.disk("p/Messages.properties");
    // The file holds Tab\there, the properties-format escape, so the value read back from the
    // bundle is the same tab the Java literal held.
    assertEquals("TAB_THERE=Tab\\there\n", bundle.substring(bundle.indexOf('\n') + 1));
  }
}
