/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.editor;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.buffer.TextBufferListener;

/**
 * A Swing document showing a TextBuffer. The buffer holds the text: edits made through the
 * document (typing in an editor pane) are passed on to the buffer, and every change of the buffer,
 * whoever makes it, is copied into the document.
 */
public class BasicDocument extends PlainDocument {
  private final TextBuffer _textBuffer;

  public BasicDocument(TextBuffer textBuffer) {
    _textBuffer = textBuffer;
    textBuffer.readLock();
    try {
      copyInsert(0, textBuffer.getString(0, textBuffer.getLength()));
      textBuffer.addTextBufferListener(new BufferListener());
    } finally {
      textBuffer.readUnlock();
    }
  }

  public TextBuffer getTextBuffer() {
    return _textBuffer;
  }

  @Override
  public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
    if (text == null || text.length() == 0) {
      return;
    }
    if (offset < 0 || offset > getLength()) {
      throw new BadLocationException("Insert outside the document", offset);
    }
    _textBuffer.insert(offset, text.toCharArray());
  }

  @Override
  public void remove(int offset, int length) throws BadLocationException {
    if (length <= 0) {
      return;
    }
    if (offset < 0 || offset + length > getLength()) {
      throw new BadLocationException("Remove outside the document", offset);
    }
    _textBuffer.remove(offset, length);
  }

  private void copyInsert(int offset, String text) {
    try {
      super.insertString(offset, text, null);
    } catch (BadLocationException e) {
      throw new IllegalStateException("Document out of step with its buffer", e);
    }
  }

  private void copyRemove(int offset, int length) {
    try {
      super.remove(offset, length);
    } catch (BadLocationException e) {
      throw new IllegalStateException("Document out of step with its buffer", e);
    }
  }

  /** Copies the buffer's changes into the document. */
  private final class BufferListener implements TextBufferListener {
    public void insertUpdate(TextBuffer buffer, int offset, int count, char[] insertedData) {
      copyInsert(offset, new String(insertedData, 0, count));
    }

    public void removeUpdate(TextBuffer buffer, int offset, int count, char[] removedData) {
      copyRemove(offset, count);
    }

    public void attributeUpdate(TextBuffer buffer, int attribute) {
    }
  }
}
