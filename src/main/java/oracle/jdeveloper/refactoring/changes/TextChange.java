/*
 * Replaces a range of a text node's buffer with new text as an undoable refactoring step. The
 * constructors fix the offset and length of the range, and can first widen it over whitespace on
 * its lines. The first doit removes the range and inserts the new text as one buffer edit and
 * keeps the UndoableEdit that results; later doit calls and undo replay that edit. compareTo
 * places text changes among the other change kinds by priority and orders text changes on one node
 * by offset.
 */
package oracle.jdeveloper.refactoring.changes;

import javax.swing.undo.UndoableEdit;

import oracle.ide.model.Node;
import oracle.ide.model.TextNode;
import oracle.javatools.buffer.LineMap;
import oracle.javatools.buffer.TextBuffer;

public class TextChange extends RefactoringChange
{
    /**
     * Only the length of textBefore is used; its characters are not checked against the buffer.
     */
    public TextChange( TextNode node, int offset, String textBefore,
                       String textAfter)
    {
        super(node);
        init( offset, textBefore.length(), textAfter);
    }

    public TextChange( TextNode node, int offsetFrom, int offsetTo,
                       String textAfter)
    {
        this( node, offsetFrom, offsetTo, textAfter, false);   // don't change offsetFrom/To
    }
    
    public TextChange( TextNode node, int offsetFrom, int offsetTo,
                       String textAfter, boolean extend)
    {
        super(node);
        TextBuffer textBuffer = node.acquireTextBuffer();
        try
        {
        // Example: a line starts at offset 100 with "  int x;  ", offsetFrom is 102 and offsetTo
        // is 108. The two spaces in the prefix move offsetFrom to 100, and if the line ends at 110
        // the two trailing spaces move offsetTo to 110. Each scan stops at the first character
        // that is not whitespace.
        if (extend)
        {
            // extend offsetFrom backwards over the whitespace preceding it
            // on its line, and offsetTo forwards over the whitespace
            // following it on its line.
            LineMap lineMap = textBuffer.getLineMap();
            int line = lineMap.getLineFromOffset( offsetFrom);
            int lineStartOffset = lineMap.getLineStartOffset( line);
            String prefix = textBuffer.getString( lineStartOffset,
                                                  offsetFrom - lineStartOffset);
            int prefixLen;
            for (prefixLen = prefix.length() -1; prefixLen >= 0; prefixLen--)
            {
                if (!Character.isWhitespace( prefix.charAt( prefixLen)))
                {
                    break;
                }
                offsetFrom--;
            }

            int endLine = lineMap.getLineFromOffset( offsetTo);
            int lineEndOffset = lineMap.getLineEndOffset( endLine);
            String suffix = textBuffer.getString( offsetTo,
                                                  lineEndOffset - offsetTo);
            for (int i = 0, suffixLength = suffix.length(); i < suffixLength; i++)
            {
                if (!Character.isWhitespace( suffix.charAt( i)))
                {
                    break;
                }
                offsetTo++;
            }
        }
        // The text is read only to measure the range, so the length comes out as offsetTo -
        // offsetFrom.
        String textBefore =
                                                   textBuffer.getString(
                                                   offsetFrom,
                                                   offsetTo -
                                                   offsetFrom);
        init( offsetFrom, textBefore.length(), textAfter);
        }
        finally
        {
            // The release is in finally so the buffer is given back even if a LineMap or getString
            // call throws.
            node.releaseTextBuffer();
        }
    }

    private void init( int offset, int length, String textAfter)
    {
        _offset = offset;
        _length = length;
        // A null replacement becomes empty, which makes the change a pure deletion.
        _textAfter = textAfter == null ? "" : textAfter;
    }

    // This is supposed to sort like so:
    //    1. create file
    //    2. text changes
    //    3. rename
    public int compareTo( Object o)
    {
        RefactoringChange that = (RefactoringChange)o;
        // Example: against a RenameNode the result is (2 - 3) << 28 = 0xF0000000, which is
        // negative, so the text change sorts first. A zero means both sides have the same change
        // priority.
        int ret = compareChangeTypes( this, that);
        if (ret == 0)
        {
            RefactoringChange otherRefChange = that;
            Node myNode = this.getNode();
            Node otherNode = otherRefChange.getNode();
            // On the same node, offsets 40 and 15 give 25, so the change at 15 sorts first. Across
            // nodes the long labels are compared as strings.
            if (myNode == otherNode)    // same node: order by offset
            {
                TextChange otherTextChange = (TextChange)that;
                int myOffset = this.getOffset();
                int otherOffset = otherTextChange.getOffset();
                ret = myOffset - otherOffset;
            }
            else                        // different nodes
            {
                String myLongLabel = myNode.getLongLabel();
                String otherLongLabel = otherNode.getLongLabel();
                ret = myLongLabel.compareTo( otherLongLabel);
            }
            // The mask clears bits 28 to 30 and keeps the sign bit, so -25 (0xFFFFFFE7) becomes
            // 0x8FFFFFE7 and stays negative.
            ret = ret &  COMPARE_TYPE_MASK;
        }
        return ret;
    }

    public int getOffset()
    {
        return _offset;
    }

    public String getTextAfter()
    {
        return _textAfter;
    }

    public TextNode getTextNode()
    {
        return (TextNode)getNode();
    }

    public int getLength()
    {
        return _length;
    }

    public boolean doit() throws Exception
    {
        // The first doit applies the change to the live buffer at the stored offsets; each later
        // call replays the recorded edit through redo and does not use the offsets again.
        if (_undoableEdit == null)
        {
            String textAfter = getTextAfter();
            TextNode textNode = getTextNode();
            TextBuffer textBuffer = textNode.acquireTextBuffer();
            int offset = getOffset();
            int length = getLength();
            // Bracketing the remove and insert makes them a single edit. endEdit returns that edit
            // in finally, where the buffer is also released.
            textBuffer.beginEdit();
            try
            {
                textBuffer.remove( offset, length);
                textBuffer.insert( offset, textAfter.toCharArray());
            }
            finally
            {
                _undoableEdit = textBuffer.endEdit();
                textNode.releaseTextBuffer();
            }
        }
        else
        {
            _undoableEdit.redo();
        }
        return true;
    }

    public boolean undo() throws Exception
    {
        // doit must have run first, since it records the edit that this undoes.
        _undoableEdit.undo();
        return true;
    }

    /**
     * Start of the replaced range in the buffer.
     */
    private int _offset;
    /**
     * Replacement text; init turns null into an empty string.
     */
    private String _textAfter;
    /**
     * Number of characters removed at _offset.
     */
    private int _length;
    /**
     * Edit recorded by the first doit; null until then.
     */
    private UndoableEdit _undoableEdit;
}
