/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser.java.v2.scanner;

import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.parser.LexerToken;

/**
 * Splits Java source text into tokens. Token ids used by the code: 103 the class keyword;
 * 126, 127, 128 the private, protected and public keywords.
 */
public class JavaLexer {
  private TextBuffer _textBuffer;
  private int _position;

  public JavaLexer() {
  }

  public void setTextBuffer(TextBuffer textBuffer) {
    _textBuffer = textBuffer;
  }

  /** Moves to an offset of the text; the next token starts there. */
  public void setPosition(int offset) {
    _position = offset;
  }

  /** A token to be filled by lex(LexerToken). */
  public LexerToken createLexerToken() {
    throw new UnsupportedOperationException("Java lexer");
  }

  /** Reads the next token into the given one and returns its id. */
  public int lex(LexerToken token) {
    throw new UnsupportedOperationException("Java lexer");
  }

  /** Reads the next token and returns its id. */
  public int lex() {
    throw new UnsupportedOperationException("Java lexer");
  }

  /** The start offset of the token last read. */
  public int getStartOffset() {
    throw new UnsupportedOperationException("Java lexer");
  }

  /** The end offset of the token last read. */
  public int getEndOffset() {
    throw new UnsupportedOperationException("Java lexer");
  }
}
