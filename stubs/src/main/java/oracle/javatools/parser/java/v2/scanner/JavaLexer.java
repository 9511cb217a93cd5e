/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser.java.v2.scanner;

import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.parser.LexerToken;

/**
 * Splits Java source text into tokens, skipping blanks and comments. Token ids used by the code:
 * 103 the class keyword; 126, 127, 128 the private, protected and public keywords. Every other
 * word is an IDENTIFIER, every other token OTHER; past the end of the text lex returns EOF.
 */
public class JavaLexer {
  public static final int EOF = 0;
  public static final int IDENTIFIER = 1;
  public static final int OTHER = 2;
  public static final int KEYWORD_CLASS = 103;
  public static final int KEYWORD_PRIVATE = 126;
  public static final int KEYWORD_PROTECTED = 127;
  public static final int KEYWORD_PUBLIC = 128;

  private String _text = "";
  private int _position;
  private final Token _last = new Token();

  public JavaLexer() {
  }

  public void setTextBuffer(TextBuffer textBuffer) {
    _text = textBuffer.getString(0, textBuffer.getLength());
  }

  /** Moves to an offset of the text; the next token starts there. */
  public void setPosition(int offset) {
    _position = offset;
  }

  /** A token to be filled by lex(LexerToken). */
  public LexerToken createLexerToken() {
    return new Token();
  }

  /** Reads the next token into the given one and returns its id. */
  public int lex(LexerToken token) {
    int id = lex();
    if (token instanceof Token) {
      ((Token)token).set(_last._start, _last._end);
    }
    return id;
  }

  /** Reads the next token and returns its id. */
  public int lex() {
    int n = _text.length();
    int i = skipBlanksAndComments(_position);
    if (i >= n) {
      _last.set(n, n);
      _position = n;
      return EOF;
    }
    int start = i;
    char c = _text.charAt(i);
    int id = OTHER;
    if (Character.isJavaIdentifierStart(c)) {
      while (i < n && Character.isJavaIdentifierPart(_text.charAt(i))) {
        i++;
      }
      id = wordId(_text.substring(start, i));
    } else if (Character.isDigit(c)) {
      while (i < n && (Character.isLetterOrDigit(_text.charAt(i)) || _text.charAt(i) == '.' || _text.charAt(i) == '_')) {
        i++;
      }
    } else if (c == '"' || c == '\'') {
      i++;
      while (i < n && _text.charAt(i) != c && _text.charAt(i) != '\n') {
        i += _text.charAt(i) == '\\' ? 2 : 1;
      }
      i = Math.min(n, i + 1);
    } else {
      i++;
    }
    _last.set(start, i);
    _position = i;
    return id;
  }

  /** The start offset of the token last read. */
  public int getStartOffset() {
    return _last._start;
  }

  /** The end offset of the token last read. */
  public int getEndOffset() {
    return _last._end;
  }

  private int skipBlanksAndComments(int i) {
    int n = _text.length();
    while (i < n) {
      if (Character.isWhitespace(_text.charAt(i))) {
        i++;
      } else if (_text.startsWith("//", i)) {
        int eol = _text.indexOf('\n', i);
        i = eol < 0 ? n : eol + 1;
      } else if (_text.startsWith("/*", i)) {
        int end = _text.indexOf("*/", i + 2);
        i = end < 0 ? n : end + 2;
      } else {
        break;
      }
    }
    return i;
  }

  private static int wordId(String word) {
    switch (word) {
      case "class": return KEYWORD_CLASS;
      case "private": return KEYWORD_PRIVATE;
      case "protected": return KEYWORD_PROTECTED;
      case "public": return KEYWORD_PUBLIC;
      default: return IDENTIFIER;
    }
  }

  private static final class Token implements LexerToken {
    private int _start;
    private int _end;

    void set(int start, int end) {
      _start = start;
      _end = end;
    }

    public int getStartOffset() {
      return _start;
    }

    public int getEndOffset() {
      return _end;
    }
  }
}
