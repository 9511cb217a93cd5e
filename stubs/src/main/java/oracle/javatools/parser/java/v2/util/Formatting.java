/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser.java.v2.util;

import oracle.javatools.parser.java.v2.model.SourceFile;

public class Formatting {
  private Formatting() {
  }

  /**
   * Reformats the text between the two offsets of the file's buffer by the code style.
   * The stand-in has no code style, so the text is left as it is.
   */
  public static void reformatRegion(SourceFile sourceFile, int startOffset, int endOffset) {
  }
}
