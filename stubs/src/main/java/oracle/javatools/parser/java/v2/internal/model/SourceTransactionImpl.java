/* Stand-in for the host IDE's Java source model: the changes made to one file, as buffer edits. */
package oracle.javatools.parser.java.v2.internal.model;

import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import oracle.javatools.parser.java.v2.write.SourceTransaction;

/**
 * The Writer makes every change at once as an edit of the file's TextBuffer and keeps the element
 * tree in step with it; the transaction records those edits. commit() reparses the file and
 * returns all of them as one edit (undo puts the old text back); abort() undoes the edits made
 * since the transaction began or since the last savepoint, and reparses.
 */
public class SourceTransactionImpl implements SourceTransaction
{
  private final SourceFileImpl _file;
  /** The transaction of the same file that was active when this one began, or null. */
  private final SourceTransactionImpl _outer;
  private final List<UndoableEdit> _edits = new ArrayList<UndoableEdit>();
  /** The edits before this index are kept by a savepoint. */
  private int _savepoint;
  private boolean _ended;

  SourceTransactionImpl(SourceFileImpl file, SourceTransactionImpl outer)
  {
    _file = file;
    _outer = outer;
  }

  public SourceFileImpl getFile()
  {
    return _file;
  }

  SourceTransactionImpl getOuter()
  {
    return _outer;
  }

  boolean isEnded()
  {
    return _ended;
  }

  /** Records an edit the Writer made to the buffer. */
  void record(UndoableEdit edit)
  {
    _edits.add(edit);
  }

  public UndoableEdit commit()
  {
    CompoundEdit compound = new CompoundEdit();
    for (UndoableEdit edit : _edits)
      compound.addEdit(edit);
    compound.end();
    if (!_ended)
    {
      end();
      if (_outer != null && !_outer._ended)
        _outer.record(compound);
      _file.reparse();
    }
    return compound;
  }

  public void abort()
  {
    // Each buffer edit undoes itself without being recorded again.
    for (int i = _edits.size() - 1; i >= _savepoint; i--)
    {
      UndoableEdit edit = _edits.remove(i);
      if (edit.canUndo())
        edit.undo();
    }
    if (!_ended)
      end();
    _file.reparse();
  }

  public void savepoint()
  {
    _savepoint = _edits.size();
  }

  private void end()
  {
    _ended = true;
    Writer.endTransaction(this);
  }
}
