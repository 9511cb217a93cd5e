/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.jdeveloper.style;

import java.util.Arrays;

/**
 * The coding style: field name prefix and suffix, and indentation. The default style has no
 * prefix or suffix and indents by four spaces.
 */
public class CodingStyleOptions {
  private static final String FIELD_PREFIX = "";
  private static final String FIELD_SUFFIX = "";
  private static final int INDENT_SIZE = 4;

  public String getFieldPrefix() {
    return FIELD_PREFIX;
  }

  public String getFieldSuffix() {
    return FIELD_SUFFIX;
  }

  /** The characters of the given number of indentation levels. */
  public char[] getIndentChars(int levels) {
    char[] chars = new char[Math.max(0, levels) * INDENT_SIZE];
    Arrays.fill(chars, ' ');
    return chars;
  }
}
