package oracle.jdevimpl.refactoring.util;

import oracle.ide.ceditor.CodeEditor;
import oracle.javatools.buffer.LineMap;
import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.editor.BasicDocument;
import oracle.javatools.editor.BasicEditorPane;

/**
 * Helpers for the layout of source text taken from an editor.
 */
public final class SourceFormatUtilities
{
  private SourceFormatUtilities()
  {
  }

  /**
   * The white space at the start of the line holding the offset.
   *
   * @param codeEditor the editor showing the text.
   * @param offset an offset in the editor's text.
   * @return the leading blanks and tabs of that line, possibly empty.
   */
  public static String getIndentation(CodeEditor codeEditor, int offset)
  {
    BasicEditorPane editorPane = codeEditor.getFocusedEditorPane();
    BasicDocument document = (BasicDocument) editorPane.getDocument();
    TextBuffer textBuffer = document.getTextBuffer();
    LineMap lineMap = textBuffer.getLineMap();

    int line = lineMap.getLineFromOffset(offset);
    int lineStart = lineMap.getLineStartOffset(line);
    int lineEnd = lineMap.getLineEndOffset(line);
    String lineText = textBuffer.getString(lineStart, lineEnd - lineStart);

    int i = 0;
    while (i < lineText.length() && (lineText.charAt(i) == ' ' || lineText.charAt(i) == '\t'))
    {
      i++;
    }
    return lineText.substring(0, i);
  }

  /**
   * Moves a block of lines from one indentation to another: each line loses the old
   * indentation (or as much leading white space as it has of it) and gains the new one.
   * Blank lines stay empty.
   *
   * @param editorPane the editor the text comes from.
   * @param text the lines; the first one may start after its indentation.
   * @param oldIndent the indentation the lines have now.
   * @param newIndent the indentation they should have.
   * @return the re-indented text.
   */
  public static String reIndent(BasicEditorPane editorPane, String text,
                                String oldIndent, String newIndent)
  {
    StringBuilder result = new StringBuilder(text.length() + 64);
    int start = 0;
    boolean first = true;
    while (start <= text.length())
    {
      int end = text.indexOf('\n', start);
      String line = end < 0 ? text.substring(start) : text.substring(start, end);
      boolean hasReturn = line.endsWith("\r");
      if (hasReturn)
      {
        line = line.substring(0, line.length() - 1);
      }

      if (!first)
      {
        line = stripIndent(line, oldIndent);
      }
      if (line.trim().length() > 0)
      {
        result.append(newIndent);
        result.append(line);
      }
      if (hasReturn)
      {
        result.append('\r');
      }

      if (end < 0)
      {
        break;
      }
      result.append('\n');
      start = end + 1;
      first = false;
    }
    return result.toString();
  }

  private static String stripIndent(String line, String indent)
  {
    if (line.startsWith(indent))
    {
      return line.substring(indent.length());
    }
    // Less indented than expected: drop what white space there is.
    int i = 0;
    while (i < line.length() && i < indent.length() &&
           (line.charAt(i) == ' ' || line.charAt(i) == '\t'))
    {
      i++;
    }
    return line.substring(i);
  }
}
