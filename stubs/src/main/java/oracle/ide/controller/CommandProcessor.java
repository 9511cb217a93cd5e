/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.controller;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs commands and keeps the ones that succeeded for undo and redo. Between beginTrans and
 * endTrans the commands are gathered into one undoable step; abortTrans undoes them.
 */
public class CommandProcessor
{
  private static final CommandProcessor INSTANCE = new CommandProcessor();

  private final Deque<Command> _undoStack = new ArrayDeque<Command>();
  private final Deque<Command> _redoStack = new ArrayDeque<Command>();
  private Transaction _transaction;
  private int _transactionDepth;

  public static CommandProcessor getInstance()
  {
    return INSTANCE;
  }

  /**
   * Runs the command's doit and returns its result. A command returning 0 is kept for undo.
   */
  public synchronized int invoke(Command command) throws Exception
  {
    int result = command.doit();
    if (result == 0)
    {
      if (_transaction != null)
        _transaction.add(command);
      else
        push(command);
    }
    return result;
  }

  /**
   * Transactions may nest; the outermost one makes the undoable step.
   */
  public synchronized void beginTrans(String name)
  {
    if (_transactionDepth++ == 0)
      _transaction = new Transaction(name);
  }

  public synchronized void endTrans()
  {
    if (_transactionDepth == 0)
      throw new IllegalStateException("endTrans without beginTrans");
    if (--_transactionDepth == 0)
    {
      Transaction transaction = _transaction;
      _transaction = null;
      if (!transaction.isEmpty())
        push(transaction);
    }
  }

  /**
   * Undoes what the current transaction has done so far and ends it.
   */
  public synchronized void abortTrans()
  {
    if (_transactionDepth == 0)
      throw new IllegalStateException("abortTrans without beginTrans");
    Transaction transaction = _transaction;
    _transaction = null;
    _transactionDepth = 0;
    try
    {
      transaction.undo();
    }
    catch (Exception e)
    {
      Logger.getLogger(CommandProcessor.class.getName()).log(Level.SEVERE,
          "Could not undo " + transaction.getName(), e);
    }
  }

  /**
   * Undoes the last command. Returns false when there is none or its undo failed.
   */
  public synchronized boolean undo() throws Exception
  {
    Command command = _undoStack.peek();
    if (command == null || command.undo() != 0)
      return false;
    _redoStack.push(_undoStack.pop());
    return true;
  }

  /**
   * Runs the last undone command again. Returns false when there is none or it failed.
   */
  public synchronized boolean redo() throws Exception
  {
    Command command = _redoStack.peek();
    if (command == null || command.doit() != 0)
      return false;
    _undoStack.push(_redoStack.pop());
    return true;
  }

  private void push(Command command)
  {
    _undoStack.push(command);
    _redoStack.clear();
  }

  /**
   * The commands of one transaction, undone in reverse order.
   */
  private static class Transaction extends Command
  {
    private final List<Command> _commands = new ArrayList<Command>();

    Transaction(String name)
    {
      super(-1, 0, name);
    }

    void add(Command command)
    {
      _commands.add(command);
    }

    boolean isEmpty()
    {
      return _commands.isEmpty();
    }

    @Override
    public int doit() throws Exception
    {
      for (Command command : _commands)
      {
        int result = command.doit();
        if (result != 0)
          return result;
      }
      return 0;
    }

    @Override
    public int undo() throws Exception
    {
      for (int i = _commands.size() - 1; i >= 0; i--)
      {
        int result = _commands.get(i).undo();
        if (result != 0)
          return result;
      }
      return 0;
    }
  }
}
