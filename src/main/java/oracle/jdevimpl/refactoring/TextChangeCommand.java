/*
 * Applies a sorted batch of RefactoringChange edits as one undoable IDE command and reverses them
 * on undo. The static runCommand helpers build the command. prepareFiles then clears the read-only
 * flag on every affected file behind a progress bar, and only after that is the command handed to
 * the CommandProcessor, which calls doit and later undo. Both doit and undo refuse to run while
 * any affected node is read-only and wrap their work in the execution tracker and before/after
 * refactoring events. They roll back partial work when a change fails and notify each touched node
 * once when everything succeeded.
 */
package oracle.jdevimpl.refactoring;

import java.net.URL;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.Command;
import oracle.ide.controller.CommandProcessor;
import oracle.ide.dialogs.MessageDialog;
import oracle.ide.dialogs.ProgressBar;
import oracle.ide.model.Node;
import oracle.ide.model.UpdateMessage;
import oracle.ide.net.URLFileSystem;
import oracle.ideimpl.controller.CommandExecutionTracker;
import oracle.jdeveloper.refactoring.changes.RefactoringChange;
import oracle.jdeveloper.refactoring.events.RefactoringEvent;
import oracle.jdeveloper.refactoring.model.SearchOperation;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;

/**
 * Refactoring text change command.
 */
public class TextChangeCommand extends Command 
{
  /**
   * Key passed to Ide.findOrCreateCmdID; every instance of this class uses the same key.
   */
  private static final String COMMAND_ID = "THE_CMD_ID";  
  private String              _commandName;
  private RefactoringChange[] _changes;
  /**
   * Stays null when the command is built from a context and name; createRefactoringEvent then
   * returns null, so no refactoring events are fired.
   */
  protected SearchOperation    _searchOperation = null;  

  private static int getCommandID()
  {
    return Ide.findOrCreateCmdID(COMMAND_ID);
  }

  public TextChangeCommand(Context context, String commandName, List changes)
  {
    super(getCommandID(), 3);    
    // Sorts the caller's list in place, so its elements must be mutually comparable. doit walks
    // the resulting array from the end and undo from the start, so this order decides which change
    // runs first.
    Collections.sort(changes);
    RefactoringChange[] refactoringChanges = (RefactoringChange[])
          changes.toArray(new RefactoringChange[changes.size()]);
    init(context, commandName, refactoringChanges);
  }
  
  /**
   * searchOperation must be non-null: it supplies the context, the command name (the criteria's
   * short title) and the source of refactoring events.
   */
  public TextChangeCommand(SearchOperation searchOperation,
                           List changes)
  {
    super(getCommandID(), 3);    
    _searchOperation = searchOperation;
    Collections.sort(changes);
    RefactoringChange[] refactoringChanges = (RefactoringChange[])
          changes.toArray(new RefactoringChange[changes.size()]);
    init(searchOperation.getContext(), 
         searchOperation.getCriteria().getShortTitle(), refactoringChanges);

  }

  private void init(Context         context, 
                    String          commandName,
                    RefactoringChange[] changes)
  {
    setCommandName(commandName);
    // A null array leaves _changes unset; both constructors always pass an array, which is empty
    // when the list was empty.
    if( changes != null )
    setChanges(changes);
    setContext(context);
  }

  protected void setCommandName(String commandName)
  {
      _commandName = commandName;
  }

  protected void setChanges(RefactoringChange[] changes)
  {
    _changes = changes;
  }

  /**
   * Returns 0 when every change applied and 1 when a node is read-only or a change failed. Changes
   * run from the last index down; on a failure the already applied higher indices are undone in
   * ascending order and the loop stops. Example with c0, c1, c2: c2 succeeds, c1 fails, so c2 is
   * undone and 1 is returned; both events still fire but no node is notified.
   */
  public int doit() throws Exception
  {
    if (!areNodesWritable())
    {
      return 1;
    }       

    boolean                allDone = true; 

    // The finally block makes end() pair with this start() even when a change throws.
    CommandExecutionTracker.commandExecutionTracker().start(_commandName);
    try 
    {    
      fireEvent(true, true);  // fire pre-refactoring  

      // A set, so a node touched by several changes is notified only once.
      HashSet affectedNodes = new HashSet();
      for(int i = _changes.length -1; allDone && i >= 0; i-- )
      {
        RefactoringChange change = _changes[i];
        if( change.doit() )
        {
          Node node = change.getNode();
          if (node != null)
            affectedNodes.add(node);
        } 
        else
        {
          // roll back the changes already applied
          for( int j = i + 1; j < _changes.length; j++ )
          {
            RefactoringChange changeToUndo = _changes[j];
            changeToUndo.undo();
          } 
          allDone = false;
        }
      }
    
      if (allDone)
        notifyNodes(affectedNodes);

      fireEvent(true, false); // fire refactoring done
    } 

    finally
    {
      CommandExecutionTracker.commandExecutionTracker().end();
    }

    return allDone ?
      0 : 1;
  }

  /**
   * Notifies the observers of the affected nodes that their content changed.
   **/
  private void notifyNodes(HashSet affectedNodes)
  {
      // One CONTENT_MODIFIED message is shared by all nodes, and each node passes itself as the
      // source of its own notification.
      UpdateMessage change = new UpdateMessage(UpdateMessage.CONTENT_MODIFIED,
                                               null);
      for (Iterator iterator = affectedNodes.iterator();
           iterator.hasNext(); )
      {
        Node node = (Node) iterator.next();

        node.notifyObservers(node, change); 
      }
  } 

  /**
   * Mirrors doit: changes are undone from index 0 upward, and a failure at index i re-applies
   * indices i-1 down to 0 before stopping. Example: c0 and c1 undone, c2 fails, so c1 then c0 are
   * redone and 1 is returned. Unlike doit, the after event fires before the nodes are notified.
   */
  public int undo() throws Exception
  {
    if( !areNodesWritable() )
    {
      return 1;
    }

    boolean allDone = true;
    
    CommandExecutionTracker.commandExecutionTracker().start(_commandName);
    try 
    {
      fireEvent(false, true); // fire pre-refactoring

      HashSet affectedNodes = new HashSet();
      for(int i = 0; allDone && i < _changes.length; i++ )
      {
        RefactoringChange change = _changes[i];
        if( change.undo() )
        {
          Node node = change.getNode(); 
          if (node != null)
            affectedNodes.add(node);
        } 
        else
        {
          // reapply the changes already undone
          for( int j = i - 1; j >= 0; j-- )
          {
            RefactoringChange changeToRedo = _changes[j];
            changeToRedo.doit();
          } 
          allDone = false;
        }
      }
    
      fireEvent(false, false); // fire refactoring done
  
      if (allDone)
        notifyNodes(affectedNodes);
    } 
    
    finally
    {
      CommandExecutionTracker.commandExecutionTracker().end();
    }

    return (allDone ? 0 : 1);
  }

  public String getName()
  {
    return _commandName;
  }

  /**
   * 
   * @return an array containing the distinct nodes affected by the changes
   */
  public Node[] getAffectedNodes()
  {
    // Duplicates collapse in the HashSet, so the array has no defined order; changes without a
    // node are skipped.
    HashSet nodes = new HashSet();
    for( int i = 0; i < _changes.length; i++ )
    {
      RefactoringChange change = _changes[i];
      Node node = change.getNode();
      if (node != null) 
        nodes.add(node);
    }
    return (Node[])nodes.toArray(new Node[nodes.size()]);
  }

  /**
   * Stops at the first read-only node; changes without a node never block the command, and an
   * empty change list yields true.
   */
  private boolean areNodesWritable()
  {
    for( int i = 0; i < _changes.length; i++ )
    {
      RefactoringChange change = _changes[i];
      Node              node = change.getNode();
      if( node != null && node.isReadOnly() )
      {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Makes every affected file writable under a progress bar. Returns false after showing an error
   * naming the file that could not be made writable, or when the user cancelled.
   */
  private boolean prepareFiles()
  {
    class MyRunnable implements Runnable
    {
      URL       _failedFile;
      ProgressBar _progressBar;

      public void run()
      {
        Node[]    affectedNodes = getAffectedNodes();
        // Stops at the first file whose read-only flag cannot be cleared; Util.setReadOnly is
        // tried only when URLFileSystem.setReadOnly returns false.
        for( int j = 0; _failedFile == null && j < affectedNodes.length;
          j++ )
        {
          Node node = affectedNodes[j];
          URL  url = node.getURL();
          String name = URLFileSystem.getPlatformPathName(url); 
          _progressBar.updateProgress(null, name);
          if( !URLFileSystem.setReadOnly(url, false) &&
              !Util.setReadOnly(url, false) )
          {
            _failedFile = url;
          }
        }
        _progressBar.setDoneStatus();
      }
    }
    MyRunnable    myRunnable = new MyRunnable();
    ProgressBar   progressBar = new 
      ProgressBar(Ide.getMainWindow(), 
                  RefactoringArb.getString(179),
                  myRunnable, true);
    // The bar is created with the runnable, so the runnable's link back to the bar can only be set
    // after construction and before start.
    myRunnable._progressBar = progressBar;
    progressBar.start
      (RefactoringArb.getString(180), "");

    // The failed file is checked before cancellation, so a failure is reported even if the user
    // also cancelled.
    if( myRunnable._failedFile != null )
    {
      String name = URLFileSystem.getPlatformPathName(myRunnable._failedFile); 
      String message = MessageFormat.format(RefactoringArb.getString
        (181), name);
      MessageDialog.error(Ide.getMainWindow(), message, _commandName, null);
      return false;
    }
    
    if( progressBar.hasUserCancelled() )
    {
      return false;
    }
    
    return true;
  }

  /**
   * Returns true only when the files were prepared and invoke returned 0; an exception from invoke
   * is printed and yields false.
   */
  public boolean runCommand()
  {
    boolean ret = false;
    if( prepareFiles() )
    {
      CommandProcessor processor = CommandProcessor.getInstance();
      try
      {
        int retValue = processor.invoke(this);
        ret = retValue == 0;
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
    return ret;
  }
  
  public static boolean runCommand(Context context, String commandName,
                                   List     changes)
  {
    TextChangeCommand myCommand = new TextChangeCommand(context, commandName,
        changes);
    return myCommand.runCommand();
  }
  
  public static boolean runCommand(List     changes,
                                   SearchOperation searchOperation)
  {
    TextChangeCommand myCommand = new TextChangeCommand(searchOperation, 
                                                        changes);
    return myCommand.runCommand();
  }

  /**
   * Fires a refactoring event to the registered listeners.
   *
   * @param isDo true for a "do" call, false for an "undo" call
   * @param isBefore true to fire a "Before" event, false for an "After" event
   */
  protected void fireEvent(boolean isDo, boolean isBefore)
  {
    int    id;

    // Maps the two flags to one of four event IDs; for example isDo false with isBefore true gives
    // REF_BEFORE_UNDO.
    if (isDo)
      id = isBefore ? RefactoringEvent.REF_BEFORE_DO
                    : RefactoringEvent.REF_AFTER_DO;
    else
      id = isBefore ? RefactoringEvent.REF_BEFORE_UNDO
                    : RefactoringEvent.REF_AFTER_UNDO;
    RefactoringEvent event = createRefactoringEvent(id);

    // A null event, as from a command without a search operation, means nothing is fired.
    if (event != null)
    {
      RefManagerImpl refactoringManager = RefManagerImpl.getImplInstance();
      refactoringManager.fireRefEvent(event);
    }
  }

  /**
   * Creates a Refactoring Event to fire. A null event
   * indicates there should not be an event fired.
   */
  protected  RefactoringEvent createRefactoringEvent(int id)
  {
    return _searchOperation != null 
           ? new RefactoringEvent(id, _searchOperation) 
           :null;
  }

}
