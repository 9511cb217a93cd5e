/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.jdeveloper.java.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Checks of Java names.
 */
public final class NamingUtil
{
  private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList(
    "_", "abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class",
    "const", "continue", "default", "do", "double", "else", "enum", "extends", "final",
    "finally", "float", "for", "goto", "if", "implements", "import", "instanceof", "int",
    "interface", "long", "native", "new", "package", "private", "protected", "public", "return",
    "short", "static", "strictfp", "super", "switch", "synchronized", "this", "throw", "throws",
    "transient", "try", "void", "volatile", "while"));

  private static final Set<String> LITERALS = new HashSet<String>(Arrays.asList(
    "true", "false", "null"));

  private NamingUtil()
  {
  }

  /**
   * True when the text has the form of an identifier. Keywords pass; isJavaReservedWord tells
   * them apart.
   */
  public static boolean isJavaIdentifier(String text)
  {
    if (text == null || text.isEmpty() || !Character.isJavaIdentifierStart(text.charAt(0)))
      return false;
    for (int i = 1; i < text.length(); i++)
    {
      if (!Character.isJavaIdentifierPart(text.charAt(i)))
        return false;
    }
    return true;
  }

  public static boolean isJavaKeyword(String text)
  {
    return KEYWORDS.contains(text);
  }

  /**
   * A keyword or one of the literals true, false and null.
   */
  public static boolean isJavaReservedWord(String text)
  {
    return KEYWORDS.contains(text) || LITERALS.contains(text);
  }

  /**
   * A dotted package name whose every part is an identifier and not a reserved word.
   */
  public static boolean isPackageIdentifier(String text)
  {
    if (text == null || text.isEmpty())
      return false;
    for (String part : text.split("\\.", -1))
    {
      if (!isJavaIdentifier(part) || isJavaReservedWord(part))
        return false;
    }
    return true;
  }
}
