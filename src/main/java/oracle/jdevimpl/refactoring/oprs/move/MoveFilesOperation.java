/*
 * Moves files and directories as a refactoring. The operation first refuses to run if the criteria
 * report a destination that would be overwritten. Otherwise it applies the search results and then
 * performs the physical moves through an undoable command invoked by the IDE command processor.
 * The nested command turns the criteria's move pairs into renames. It splits
 * directory-onto-directory moves into moves of their children and records the outermost parent
 * directories it creates. On failure it rolls back in reverse order. It keeps the moves actually
 * done and the created directories between doit and undo.
 */
package oracle.jdevimpl.refactoring.oprs.move;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.Command;
import oracle.ide.controller.CommandProcessor;
import oracle.ide.editor.Editor;
import oracle.ide.editor.EditorManager;
import oracle.ide.model.Node;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.javatools.dialogs.MessageDialog;
import oracle.javatools.util.Pair;
import oracle.jdeveloper.refactoring.criteria.MoveFilesCriteria;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.model.SearchOperationImpl;
import oracle.jdevimpl.refactoring.util.AbortedOperationException;

public class MoveFilesOperation extends SearchOperationImpl
{
  public MoveFilesOperation(Context context, MoveFilesCriteria criteria)
  {
    super(context, criteria);
  }


  public boolean runRefactoring(boolean preview)
  {
    boolean ret = false;

    // When a destination would be overwritten, the refactoring is not started at all and false is
    // returned.
    if (!urlsAlreadyExist())
      ret = super.runRefactoring(preview);

    return ret;
  }

  private boolean urlsAlreadyExist()
  {
    boolean ret = false;
    MoveFilesCriteria moveFilesCriteria =
        (MoveFilesCriteria) getCriteria();
    URL overwrittenUrl = moveFilesCriteria.getOverwrittenUrl();
    if (overwrittenUrl != null)
    {
      // The error dialog is shown only inside a running IDE. Outside it, the method still reports
      // true silently.
      if (Ide.isRunning())
      {
        String message = MessageFormat.format(
                RefactoringArb.getString(41),
                URLFileSystem.getPlatformPathName(overwrittenUrl));
        MessageDialog.error(Ide.getMainWindow(), message, moveFilesCriteria.getShortTitle(), null);
      }
            
      ret = true;
    }
            
    return ret;
  }


  protected void applyResults() throws Exception
  {
    // first search
    super.applyResults();

    MoveFilesCriteria moveClassesCriteria =
      (MoveFilesCriteria) getCriteria();

    //then move the files

    MoveFilesCommand moveFilesCommand =
      new MoveFilesCommand(getContext(), moveClassesCriteria);    
    CommandProcessor commandProcessor = CommandProcessor.getInstance();

    // The command reports failure as a nonzero return after its own rollback, so this check is the
    // only way a failed move stops the operation.
    int ret = commandProcessor.invoke(moveFilesCommand);
    if (ret != 0)
    {
      throw new AbortedOperationException();
    }
  }

  Command createMoveFilesCommandForTest(final MoveFilesCriteria criteria)
  {
    // Builds the command with a null context so it can be exercised without a live IDE context.
    return new MoveFilesCommand(null, criteria);
  }

  /**
   * Command to move files from one location to another.
   */
  private static class MoveFilesCommand extends Command
  {
    private ArrayList<URL> _createDirectories;
    /**
     * Holds the pending (old, new) URL pairs. After a successful doit it is replaced by the pairs
     * actually renamed, which is the list undo reverses.
     */
    private LinkedList<Pair<URL, URL>> _movesSequence;
    private final String _shortTitle;

    public MoveFilesCommand(Context context, MoveFilesCriteria moveClassesCriteria)
    {
      super(-1, 3, "noname");
      this.context = context;
      List<Pair<URL, URL>> movesSequence = moveClassesCriteria.getMovesSequence();
      _movesSequence = new LinkedList<Pair<URL,URL>> (movesSequence);
      _shortTitle = moveClassesCriteria.getShortTitle();
    }

    /**
     * Create parent directories of url, checking what doesn't exist
     * @param url
     * @return url of created parent, or null if not created
     */
    private URL createParentDirectories(URL url)
    {
      // The method recurses upward until it finds an existing ancestor, then creates directories
      // on the way back down. It returns the outermost directory it created. Example: with only /a
      // existing, /a/b/c/X.java creates /a/b, then /a/b/c, and returns /a/b. Deleting that one
      // directory therefore removes the whole created chain.
      URL parent = URLFileSystem.getParent(url);
      if (URLFileSystem.exists(parent))
        return null;
      URL created = createParentDirectories(parent);
      URLFileSystem.mkdir(parent);
      return (created == null) ? parent : created;
    }
    
    public int doit() throws Exception
    {
      int ret = 0;

      LinkedList<Pair<URL, URL>> moved = new LinkedList<Pair<URL, URL>>();
      LinkedList<Pair<URL, URL>> toMove =
        new LinkedList<Pair<URL, URL>> (_movesSequence);
      try
      {
        // Reset on every doit, so undo and rollback see only the directories created by the latest
        // run.
        _createDirectories = new ArrayList<URL>();
        while (!toMove.isEmpty())
        {
          Pair<URL, URL> pair = toMove.removeFirst();
          URL oldUrl = pair.first;
          URL newUrl = pair.second;
          // A pair whose source no longer exists is dropped without error and is not recorded in
          // moved.
          if (URLFileSystem.exists(oldUrl))
          {
            // When both URLs are existing directories, renaming one onto the other is not
            // attempted. The pair is instead replaced by moves of the children.
            if (URLFileSystem.isDirectory(newUrl) &&
                URLFileSystem.isDirectory(oldUrl))
            {
              // both are directories: move the children one by one instead
              split(oldUrl, newUrl, toMove);
            }
            else
            {
              URL createdRootDir = createParentDirectories(newUrl);
              if (createdRootDir != null)
                _createDirectories.add(createdRootDir);
              try
              {
                URLFileSystem.renameEx(oldUrl, newUrl);
              }
              catch (IOException e)
              {
                String message =
                  MessageFormat.format("Failed to move {0} to {1}:{2}",
                                       URLFileSystem.getPlatformPathName(oldUrl),
                                       URLFileSystem.getPlatformPathName(newUrl),
                                       e.getMessage());
                if (Ide.isRunning())
                  MessageDialog.error(Ide.getMainWindow(), message, _shortTitle, null);
                else
                	System.err.println(message);
                // The exception is rethrown after reporting so that the outer catch rolls back
                // everything moved so far.
                throw e;
              }
              moved.addLast(pair);
            }
          }
        }
        _movesSequence = moved;
      }
      catch (Exception e)
      {
        // restore what we've moved, if possible
        while (!moved.isEmpty())
        {
          Pair<URL, URL> pair = moved.removeLast();
          URL oldUrl = pair.first;
          URL newUrl = pair.second;
          if (URLFileSystem.exists(newUrl) && !URLFileSystem.exists(oldUrl))
          {
            URL parent = URLFileSystem.getParent(oldUrl);
            URLFileSystem.mkdirs(parent);
            URLFileSystem.renameTo(newUrl, oldUrl);
          }
        }
        for (int i = 0; i < _createDirectories.size(); i++)
        {
          URL url = _createDirectories.get(i);
          deleteDirectory(url);
        }
        ret = 1;
      }
      
      return ret;
    }

    /**
     * Replace the move of directory oldUrl to newUrl by moves of its
     * children, added to the front of movesSequence
     * @param oldUrl
     * @param newUrl
     * @param movesSequence
     */
    private void split(URL oldUrl, URL newUrl,
                       LinkedList<Pair<URL, URL>> movesSequence)
    {
      URL[] oldChildren = URLFileSystem.list(oldUrl);
      for (URL oldChild:oldChildren)
      {
        String suffix = URLFileSystem.toRelativeSpec(oldChild, oldUrl);
        URL newChild;
        if (URLFileSystem.isDirectory(oldChild))
          newChild = URLFactory.newDirURL(newUrl, suffix);
        else
          newChild = URLFactory.newURL(newUrl, suffix);
        Pair<URL, URL> newPair =
            new Pair<URL, URL>(oldChild, newChild);
        // Each child is pushed to the front, so the children are processed before the remaining
        // pairs, in the reverse of the listing order.
        movesSequence.addFirst(newPair);
      }
    }


    public int undo() throws Exception
    {
      int ret = 0;

      LinkedList<Pair<URL, URL>> moved = new LinkedList<Pair<URL, URL>>();
      LinkedList<Pair<URL, URL>> toMove =
        new LinkedList<Pair<URL, URL>> (_movesSequence);
      try
      {
        while (!toMove.isEmpty())
        {
          // Moves are reversed from last to first, so later moves that depend on earlier ones are
          // undone first.
          Pair<URL, URL> pair = toMove.removeLast();
          URL oldUrl = pair.first;
          URL newUrl = pair.second;
          try
          {
            URLFileSystem.renameEx(newUrl, oldUrl);
          }
          catch (IOException e)
          {
            String message =
              MessageFormat.format("Failed to move {0} to {1}:{2}",
                                   URLFileSystem.getPlatformPathName(newUrl),
                                   URLFileSystem.getPlatformPathName(oldUrl),
                                   e.getMessage());
            if (Ide.isRunning())
              MessageDialog.error(Ide.getMainWindow(), message, _shortTitle, null);
            else
                System.err.println(message);
            throw e;
          }
          moved.add(pair);
        }
        // delete the directories from innermost to outermost
        for (int i = _createDirectories.size() - 1; i >= 0; i--)
        {
          URL url = _createDirectories.get(i);
          deleteDirectory(url);
        }
      }
      catch (Exception e)
      {
        // restore what we've moved back, if possible
        while (!moved.isEmpty())
        {
          Pair<URL, URL> pair = moved.removeLast();
          URL oldUrl = pair.first;
          URL newUrl = pair.second;
          if (URLFileSystem.exists(oldUrl) && !URLFileSystem.exists(newUrl))
          {
            URL parent = URLFileSystem.getParent(newUrl);
            URLFileSystem.mkdirs(parent);
            URLFileSystem.renameTo(oldUrl, newUrl);
          }
        }
        ret = 1;
      }
      finally
      {
        // Cleared whether undo succeeds or not, so the same created directories are never deleted
        // twice.
        _createDirectories = null;
      }

      return ret;
    }

    private void deleteDirectory(URL url)
    {
      // Each listed child is deleted first. The url itself is deleted only when its listing is
      // non-null.
      URL[] children = URLFileSystem.list(url);
      if (children != null)
      {
        for (URL child : children)
          deleteDirectory(child);
        URLFileSystem.delete(url);
      }
    }

    public Node[] getAffectedNodes()
    {
      return new Node[0];
    }

    /**
     * Is oldNode open in an Editor?
     * @param oldNode
     * @return
     */
    private boolean isNodeOpenedInEditor(Node oldNode)
    {
      EditorManager editorManager = EditorManager.getEditorManager();
      List<Editor> editors = editorManager.getAllEditors();

      for (Editor editor : editors)
      {
        Node node = editor.getContext().getNode();

        if (oldNode.equals(node))
          return true;
      }

      return false;
    }
  }
}
