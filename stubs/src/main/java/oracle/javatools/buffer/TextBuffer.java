/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.buffer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

/**
 * The text of a file held in memory. Every change returns the edit that undoes it; changes made
 * between beginEdit and endEdit are also grouped into one edit. Offset marks follow the text
 * around them, and listeners hear of each change after it is made.
 */
public class TextBuffer
{
  private final StringBuilder _text = new StringBuilder();
  private final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
  private final List<TextBufferListener> _listeners = new CopyOnWriteArrayList<TextBufferListener>();
  private final List<OffsetMark> _marks = new ArrayList<OffsetMark>();
  private volatile LineMap _lineMap;
  private CompoundEdit _compoundEdit;
  private int _editDepth;

  public int getLength()
  {
    readLock();
    try
    {
      return _text.length();
    }
    finally
    {
      readUnlock();
    }
  }

  public String getString(int offset, int count)
  {
    readLock();
    try
    {
      checkRange(offset, count);
      return _text.substring(offset, offset + count);
    }
    finally
    {
      readUnlock();
    }
  }

  public LineMap getLineMap()
  {
    readLock();
    try
    {
      LineMap lineMap = _lineMap;
      if (lineMap == null)
        _lineMap = lineMap = new LineMap(_text);
      return lineMap;
    }
    finally
    {
      readUnlock();
    }
  }

  public UndoableEdit insert(int offset, char[] data)
  {
    String text = new String(data);
    doInsert(offset, text);
    return record(new TextEdit(true, offset, text));
  }

  public UndoableEdit append(char[] data)
  {
    String text = new String(data);
    int offset = doInsert(-1, text);
    return record(new TextEdit(true, offset, text));
  }

  public UndoableEdit remove(int offset, int count)
  {
    String removed = doRemove(offset, count);
    return record(new TextEdit(false, offset, removed));
  }

  /**
   * Removes everything from the offset to the end of the text.
   */
  public UndoableEdit removeToEnd(int offset)
  {
    String removed = doRemove(offset, -1);
    return record(new TextEdit(false, offset, removed));
  }

  /**
   * Starts grouping changes; endEdit returns them as one edit. Calls may nest.
   */
  public synchronized void beginEdit()
  {
    if (_editDepth++ == 0)
      _compoundEdit = new CompoundEdit();
  }

  public synchronized UndoableEdit endEdit()
  {
    if (_editDepth == 0)
      throw new IllegalStateException("endEdit without beginEdit");
    CompoundEdit edit = _compoundEdit;
    if (--_editDepth == 0)
    {
      _compoundEdit = null;
      edit.end();
    }
    return edit;
  }

  public void readLock()
  {
    _lock.readLock().lock();
  }

  public void readUnlock()
  {
    _lock.readLock().unlock();
  }

  public OffsetMark addOffsetMark(int offset)
  {
    _lock.writeLock().lock();
    try
    {
      checkRange(offset, 0);
      OffsetMark mark = new OffsetMark(offset);
      _marks.add(mark);
      return mark;
    }
    finally
    {
      _lock.writeLock().unlock();
    }
  }

  public void removeOffsetMark(OffsetMark mark)
  {
    _lock.writeLock().lock();
    try
    {
      _marks.remove(mark);
    }
    finally
    {
      _lock.writeLock().unlock();
    }
  }

  public void addTextBufferListener(TextBufferListener listener)
  {
    _listeners.add(listener);
  }

  public void removeTextBufferListener(TextBufferListener listener)
  {
    _listeners.remove(listener);
  }

  private synchronized UndoableEdit record(UndoableEdit edit)
  {
    if (_compoundEdit != null)
      _compoundEdit.addEdit(edit);
    return edit;
  }

  /**
   * Inserts at the offset, or at the end for -1. Returns the offset used.
   */
  private int doInsert(int offset, String text)
  {
    _lock.writeLock().lock();
    try
    {
      if (offset == -1)
        offset = _text.length();
      checkRange(offset, 0);
      _text.insert(offset, text);
      int count = text.length();
      for (OffsetMark mark : _marks)
      {
        if (mark.getOffset() >= offset)
          mark.setOffset(mark.getOffset() + count);
      }
      _lineMap = null;
    }
    finally
    {
      _lock.writeLock().unlock();
    }
    if (!text.isEmpty())
    {
      char[] data = text.toCharArray();
      for (TextBufferListener listener : _listeners)
        listener.insertUpdate(this, offset, data.length, data);
    }
    return offset;
  }

  /**
   * Removes count characters at the offset, or all up to the end for -1. Returns the removed text.
   */
  private String doRemove(int offset, int count)
  {
    String removed;
    _lock.writeLock().lock();
    try
    {
      if (count == -1)
        count = _text.length() - offset;
      checkRange(offset, count);
      removed = _text.substring(offset, offset + count);
      _text.delete(offset, offset + count);
      for (OffsetMark mark : _marks)
      {
        int markOffset = mark.getOffset();
        if (markOffset > offset + count)
          mark.setOffset(markOffset - count);
        else if (markOffset > offset)
          mark.setOffset(offset);
      }
      _lineMap = null;
    }
    finally
    {
      _lock.writeLock().unlock();
    }
    if (!removed.isEmpty())
    {
      char[] data = removed.toCharArray();
      for (TextBufferListener listener : _listeners)
        listener.removeUpdate(this, offset, data.length, data);
    }
    return removed;
  }

  private void checkRange(int offset, int count)
  {
    if (offset < 0 || count < 0 || offset + count > _text.length())
      throw new IndexOutOfBoundsException("offset " + offset + ", count " + count +
                                          ", length " + _text.length());
  }

  /**
   * One insertion or removal; undo and redo apply the opposite change without recording it.
   */
  private class TextEdit extends AbstractUndoableEdit
  {
    private final boolean _insert;
    private final int _offset;
    private final String _data;

    TextEdit(boolean insert, int offset, String data)
    {
      _insert = insert;
      _offset = offset;
      _data = data;
    }

    @Override
    public void undo()
    {
      super.undo();
      apply(!_insert);
    }

    @Override
    public void redo()
    {
      super.redo();
      apply(_insert);
    }

    private void apply(boolean insert)
    {
      if (insert)
        doInsert(_offset, _data);
      else
        doRemove(_offset, _data.length());
    }
  }
}
