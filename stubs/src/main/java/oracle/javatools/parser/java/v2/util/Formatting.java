/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser.java.v2.util;

import oracle.javatools.parser.java.v2.internal.model.Writer;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.jdeveloper.style.CodingStyleManager;

public class Formatting {
  private Formatting() {
  }

  /**
   * Reformats the text between the two offsets of the file's buffer by the code style, within the
   * file's transaction: every line that starts in the region is indented by its brace depth (one
   * indentation level of the coding style per open brace), and takes the opening brace that
   * stands alone on the next line.
   */
  public static void reformatRegion(SourceFile sourceFile, int startOffset, int endOffset) {
    String text = text(sourceFile);
    int end = Math.min(endOffset, text.length());
    int line = end > 0 ? text.lastIndexOf('\n', end - 1) + 1 : 0;
    while (line >= end && line > 0) {
      line = text.lastIndexOf('\n', line - 2) + 1;
    }
    // From the last line to the first, so the offsets of the lines before stay valid.
    while (line >= startOffset && line < end) {
      int lineEnd = text.indexOf('\n', line);
      String content = text.substring(line, lineEnd < 0 ? text.length() : lineEnd).trim();
      if (lineEnd >= 0 && !content.isEmpty() && !content.startsWith("//") &&
          ";{}".indexOf(content.charAt(content.length() - 1)) < 0) {
        int nextEnd = text.indexOf('\n', lineEnd + 1);
        if (text.substring(lineEnd + 1, nextEnd < 0 ? text.length() : nextEnd).trim().equals("{")) {
          int contentEnd = line + text.substring(line, lineEnd).replaceAll("\\s+$", "").length();
          Writer.replaceText(sourceFile, contentEnd, text.indexOf('{', lineEnd), " ");
        }
      }
      if (!content.isEmpty()) {
        int depth = depth(text, line) - (content.startsWith("}") ? 1 : 0);
        int blanks = 0;
        while (line + blanks < text.length() && (text.charAt(line + blanks) == ' ' ||
                                                 text.charAt(line + blanks) == '\t')) {
          blanks++;
        }
        String indent = new String(CodingStyleManager.getCodingStyleManager().getCodingStyleOptions()
                                   .getIndentChars(Math.max(0, depth)));
        if (!text.substring(line, line + blanks).equals(indent)) {
          Writer.replaceText(sourceFile, line, line + blanks, indent);
        }
      }
      text = text(sourceFile);
      line = line > 0 ? text.lastIndexOf('\n', line - 2) + 1 : -1;
    }
  }

  private static String text(SourceFile sourceFile) {
    return sourceFile.getTextBuffer().getString(0, sourceFile.getTextBuffer().getLength());
  }

  /** The number of braces open at the offset, outside comments and literals. */
  private static int depth(String text, int offset) {
    int depth = 0;
    for (int i = 0; i < offset; i++) {
      char c = text.charAt(i);
      if (c == '/' && i + 1 < offset && text.charAt(i + 1) == '/') {
        int next = text.indexOf('\n', i);
        i = next < 0 ? offset : next;
      } else if (c == '/' && i + 1 < offset && text.charAt(i + 1) == '*') {
        int next = text.indexOf("*/", i + 2);
        i = next < 0 ? offset : next + 1;
      } else if (c == '"' || c == '\'') {
        for (i++; i < offset && text.charAt(i) != c && text.charAt(i) != '\n'; i++) {
          if (text.charAt(i) == '\\') {
            i++;
          }
        }
      } else if (c == '{') {
        depth++;
      } else if (c == '}') {
        depth--;
      }
    }
    return depth;
  }
}
