/*
 * Describes a search for one variable in one source file, and watches that file's text buffer to
 * notice edits to the variable. The constructor finds the file's TextNode by URL, acquires its
 * buffer, places an offset mark at the variable's start and registers itself as a buffer listener.
 * release undoes all three, so it has to be called once the criteria is finished with. Insertions
 * that touch the variable's span clear the valid flag for good; removals and attribute changes are
 * ignored.
 */
package oracle.jdeveloper.refactoring.criteria;

import java.net.URL;
import java.text.MessageFormat;

import oracle.ide.model.NodeFactory;
import oracle.ide.model.TextNode;
import oracle.javatools.buffer.OffsetMark;
import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.buffer.TextBufferListener;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceVariable;
import oracle.jdeveloper.refactoring.model.AbstractSearchCriteria;
import oracle.jdeveloper.refactoring.model.SearchCriteria;
import oracle.jdeveloper.resource.RefactoringArb;

public class SearchVariableCriteria extends AbstractSearchCriteria
                                    implements TextBufferListener
{
  public SearchVariableCriteria(SourceVariable sourceVariable,
                                SourceFile sourceFile,
                                boolean searchInComments)
  {
    _sourceVariable = sourceVariable;
    _sourceFile = sourceFile;
    _searchInComments = searchInComments;
    URL url = sourceFile.getURL();
    // The node found for the file's URL is cast to TextNode. The buffer acquired from it is held
    // until release calls releaseTextBuffer.
    _textNode = (TextNode) NodeFactory.find(url);
    _textBuffer = _textNode.acquireTextBuffer();
    _startOffset = sourceVariable.getStartOffset();
    // The span length is fixed at construction time. For example, start 40 and end 45 give a
    // length of 5.
    _length = sourceVariable.getEndOffset() - sourceVariable.getStartOffset();
    // The mark follows the variable's start as text is edited, so later overlap checks read the
    // mark rather than _startOffset.
    _offsetMark = _textBuffer.addOffsetMark(_startOffset);
    _textBuffer.addTextBufferListener(this);
  }

  /**
   * Stops following the variable's text and releases the buffer, once the criteria is done with.
   */
  public void release()
  {
    _textBuffer.removeOffsetMark(_offsetMark);
    _textBuffer.removeTextBufferListener(this);
    _textNode.releaseTextBuffer();
  }

  public int getSearchType()
  {
    return SearchCriteria.TYPE_SEARCH_VARIABLE;
  }

  public String getShortTitle()
  {
    return MessageFormat.format(
              RefactoringArb.getString(50),
              getVariableName());
  }

  public boolean isValid()
  {
    return _valid;
  }

  /**
   * @return the SourceVariable instance
   */
  public SourceVariable getVariable()
  {
    return _sourceVariable;
  }

  public String getVariableName()
  {
    return _sourceVariable.getName();
  }

  public SourceFile getSourceFile()
  {
    return _sourceFile;
  }

  public void insertUpdate(TextBuffer buffer, int offset, int count,
                           char[] insertedData)
  {
    whenTextChangesAt(offset, count);
  }

  public void removeUpdate(TextBuffer buffer, int offset, int count,
                           char[] removedData)
  {
    // Removals are not tracked
  }

  public void attributeUpdate(TextBuffer buffer, int attribute)
  {
    // Do not track attributes
  }

  private void whenTextChangesAt(int offset, int count)
  {
    int myOffset = _offsetMark.getOffset();

    // The two tests catch overlap from either side, and both bounds are inclusive. With the mark
    // at 100 and length 5, an insert at 105 counts (100 ≤ 105 ≤ 105), and so does an insert of 2
    // at 98 (98 ≤ 100 ≤ 100). An insert of 5 at 90 does not count.
    if (intersects(offset, offset + count, myOffset) ||
        intersects(myOffset, myOffset + _length, offset))
    {
      whenTextHasChanged();
    }
  }

  private void whenTextHasChanged()
  {
    // Nothing sets the flag back to true, so once invalid the criteria stays invalid.
    _valid = false;
  }

  private static boolean intersects(int from, int to, int at)
  {
    return from <= at && at <= to;
  }

  public boolean isSearchInComments()
  {
    return _searchInComments;
  }

  private SourceVariable _sourceVariable;
  private SourceFile _sourceFile;
  private boolean _searchInComments;

  private TextNode _textNode;
  private TextBuffer _textBuffer;
  private OffsetMark _offsetMark;
  private int _startOffset;
  private int _length;
  private boolean _valid = true;
}
