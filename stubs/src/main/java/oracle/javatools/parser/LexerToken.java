/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser;

/**
 * One token of a lexer: its id and its offsets in the text.
 */
public interface LexerToken {
  int getStartOffset();

  int getEndOffset();
}
