/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.jdeveloper.sourcecolors;

import java.awt.Color;
import java.awt.font.TextAttribute;
import java.net.URL;
import java.text.AttributedString;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Colours pieces of a source text for display: Java keywords, literals and comments each get a
 * foreground colour. Other languages are left plain.
 */
public class SourceColorizer {
  private static final String JAVA = "java";
  private static final String TEXT = "text";

  private static final Color KEYWORD_COLOR = new Color(0, 0, 160);
  private static final Color LITERAL_COLOR = new Color(0, 128, 0);
  private static final Color COMMENT_COLOR = new Color(128, 128, 128);

  private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList(
    "abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class", "const",
    "continue", "default", "do", "double", "else", "enum", "extends", "final", "finally", "float",
    "for", "goto", "if", "implements", "import", "instanceof", "int", "interface", "long",
    "native", "new", "package", "private", "protected", "public", "return", "short", "static",
    "strictfp", "super", "switch", "synchronized", "this", "throw", "throws", "transient", "try",
    "void", "volatile", "while", "true", "false", "null"));

  private SourceColorizer() {
  }

  /** The language of the file, from its extension: "java" for Java sources, else "text". */
  public static String getLanguage(URL url) {
    String path = url != null ? url.getPath() : "";
    return path.endsWith(".java") ? JAVA : TEXT;
  }

  /**
   * Returns, for each i, the text from startOffsets[i] to endOffsets[i] with the colours of the
   * language. The whole text is scanned, so a piece inside a block comment is coloured as one.
   */
  public static AttributedString[] toAttributedString(String language, String text,
                                                      int[] startOffsets, int[] endOffsets) {
    Color[] colors = JAVA.equals(language) ? colorJava(text) : null;
    AttributedString[] result = new AttributedString[startOffsets.length];
    for (int i = 0; i < startOffsets.length; i++) {
      int start = Math.max(0, Math.min(startOffsets[i], text.length()));
      int end = Math.max(start, Math.min(endOffsets[i], text.length()));
      AttributedString piece = new AttributedString(text.substring(start, end));
      if (colors != null) {
        int runStart = start;
        for (int j = start; j <= end; j++) {
          if (j == end || colors[j] != colors[runStart]) {
            if (colors[runStart] != null && j > runStart) {
              piece.addAttribute(TextAttribute.FOREGROUND, colors[runStart], runStart - start,
                                 j - start);
            }
            runStart = j;
          }
        }
      }
      result[i] = piece;
    }
    return result;
  }

  /** The colour of each character of a Java text, null for plain text. */
  private static Color[] colorJava(String text) {
    int n = text.length();
    Color[] colors = new Color[n];
    int i = 0;
    while (i < n) {
      char c = text.charAt(i);
      int end;
      Color color = null;
      if (c == '/' && i + 1 < n && text.charAt(i + 1) == '/') {
        end = text.indexOf('\n', i);
        end = end < 0 ? n : end;
        color = COMMENT_COLOR;
      } else if (c == '/' && i + 1 < n && text.charAt(i + 1) == '*') {
        end = text.indexOf("*/", i + 2);
        end = end < 0 ? n : end + 2;
        color = COMMENT_COLOR;
      } else if (text.startsWith("\"\"\"", i)) {
        end = text.indexOf("\"\"\"", i + 3);
        end = end < 0 ? n : end + 3;
        color = LITERAL_COLOR;
      } else if (c == '"' || c == '\'') {
        end = i + 1;
        while (end < n && text.charAt(end) != c && text.charAt(end) != '\n') {
          end += text.charAt(end) == '\\' ? 2 : 1;
        }
        end = Math.min(n, end + 1);
        color = LITERAL_COLOR;
      } else if (Character.isJavaIdentifierStart(c)) {
        end = i + 1;
        while (end < n && Character.isJavaIdentifierPart(text.charAt(end))) {
          end++;
        }
        if (KEYWORDS.contains(text.substring(i, end))) {
          color = KEYWORD_COLOR;
        }
      } else if (Character.isDigit(c)) {
        end = i + 1;
        while (end < n && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '.'
                           || text.charAt(end) == '_')) {
          end++;
        }
        color = LITERAL_COLOR;
      } else {
        end = i + 1;
      }
      if (color != null) {
        Arrays.fill(colors, i, end, color);
      }
      i = end;
    }
    return colors;
  }
}
