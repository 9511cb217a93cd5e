package oracle.jdevimpl.refactoring.util;

import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.parser.LexerToken;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.scanner.JavaLexer;

/**
 * Utilities for working with Java source elements using the JavaLexer.
 */
public final class JavaLexerUtil 
{
  
  /**
   * Search the text of a sourceElement looking for a particular keyword.
   * @param sourceElement the sourceElement to search.
   * @param tokenTypes an array of identifiers (shorts) that correspond
   * to keywords in the Java Language specification.
   * @return the LexerToken that represents the keyword or null if the
   * keyword is not found.
   * @see JavaLexer for a list of javaLanguage token types.
   */
  public static LexerToken findKeywordPosition(SourceElement sourceElement, 
    short[] tokenTypes)
  {
    // get a JavaLexer
    JavaLexer javaLexer = new JavaLexer();
    SourceFile owningSourceFile = sourceElement.getOwningSourceFile();
    TextBuffer textBuffer = owningSourceFile.getTextBuffer();
    // The buffer must be set before setPosition, because the element offsets are positions in this
    // file's text.
    javaLexer.setTextBuffer(textBuffer);

    // Get the start and end offsets of the source element
    int elementStart = sourceElement.getStartOffset();
    int elementEnd = sourceElement.getEndOffset();
    
    // move the lexer to the start of this source element
    javaLexer.setPosition(elementStart);
    // One token object is refilled by every lex call, and the token returned is that same object.
    LexerToken lexerToken = javaLexer.createLexerToken();

    // lex through this element looking for an instance of tokenType
    while (true)
    {
      int token = javaLexer.lex(lexerToken);
      int tokenStart = javaLexer.getStartOffset();
      
      // Only the token start is tested, so a token that begins before elementEnd but runs past it
      // is still checked.
      if (tokenStart >= elementEnd)
        // we have passed the end of this source element without
        // finding tokenType.
        break;
      
      // check of this token matches one in the array of token types given 
      // to this method. 
      for (int i = 0; i < tokenTypes.length; i++)
      {
        // With an empty tokenTypes array nothing can match, and the walk always ends in null.
        short tokenType = tokenTypes[i];
        
        if (token == tokenType)
          // we have found tokenType
          return lexerToken;
      }
    }
    
    return null;
  }
  
}
