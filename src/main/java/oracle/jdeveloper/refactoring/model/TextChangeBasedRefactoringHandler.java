package oracle.jdeveloper.refactoring.model;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import oracle.ide.controller.CommandProcessor;
import oracle.ide.model.Node;
import oracle.ide.model.Project;
import oracle.jdeveloper.refactoring.changes.RefactoringChange;
import oracle.jdevimpl.refactoring.TextChangeCommand;

/**
 * Like the base class, but operates on a list of textual RefactoringChanges instead of a 
 * list of UsageEntries.
 */
public abstract class TextChangeBasedRefactoringHandler extends URLRefactoringHandler
{
  /** The key to use to access cached refactoring changes. */
  private final static String CACHED_CHANGES_KEY = "CACHED_CHANGES";
  
  /**
   * Subclasses compute the textual changes for one project here. getCachedChanges stores the
   * result per project, so a non-null result is computed only once per search operation.
   */
  protected RefactoringChange[] getChanges(SearchOperation searchOperation,
                                           UsageModel      usages,
                                           Project         includedProject)
  {
    return null;
  }
  
  /**
   * Get the changes for the given project. The changes are computed once per project and
   * cached on the search operation.
   */
  private RefactoringChange[] getCachedChanges(SearchOperation searchOperation,
                                               UsageModel      usages,
                                               Project         includedProject)
  {
    RefactoringChange[] ret = null;
    
    // The handler's hash code is part of the key, so several handlers sharing one search operation
    // each keep their own cache.
    String       cachedChangesKey = CACHED_CHANGES_KEY + this.hashCode();
    HashMap      cachedChanges = (HashMap)searchOperation.getProperty(cachedChangesKey);
    
    if (cachedChanges == null)
    {
      cachedChanges = new HashMap();
      searchOperation.setProperty(cachedChangesKey, cachedChanges);
    }
    else
    {
      ret = (RefactoringChange[])cachedChanges.get(includedProject);
    }
    
    // A null result from getChanges is stored, but it reads back as a miss and is recomputed on
    // the next call.
    if (ret == null)
    {
      // Compute the actual list of changes
      ret = getChanges(searchOperation, usages, includedProject);
      
      // Cache the changes by project
      cachedChanges.put(includedProject, ret);
    }
    
    return ret;
  }
  
  /**
   * This reads the same cached changes that doChanges applies, so the nodes reported are the ones
   * those changes touch. Changes without a node are skipped, duplicates collapse, and the array
   * order is unspecified.
   */
  public Node[] getAffectedNodes(SearchOperation searchOperation,
                                 UsageModel      usages,
                                 Project         includedProject)
  {
    // Get the changes
    RefactoringChange[] changes = getCachedChanges(searchOperation,
                                                   usages,
                                                   includedProject);
    
    // Collect the nodes
    HashSet affectedNodes = new HashSet();
    
    for (int i = 0; i < changes.length; i++)
    {
      RefactoringChange change = changes[i];
      Node              node = change.getNode();
      
      if (node != null)
      {
        affectedNodes.add(node);
      }
    }
    
    return (Node[])affectedNodes.toArray(new Node[affectedNodes.size()]);
  }
  
  public boolean doChanges(SearchOperation searchOperation,
                           UsageModel      usages,
                           Project         includedProject) 
  {
    boolean ret = false;
    
    // Get the changes
    RefactoringChange[] changes = getCachedChanges(searchOperation,
                                                   usages,
                                                   includedProject);
    
    // Create and run the undoable change command
    List                list = Arrays.asList(changes);
    TextChangeCommand   textChangeCommand = new TextChangeCommand(searchOperation, list);
    CommandProcessor    commandProcessor = CommandProcessor.getInstance();

    try
    {
      // Only a zero result from the command processor counts as success. Any other result, or an
      // exception, which is printed and not rethrown, makes this return false.
      if (0 == commandProcessor.invoke(textChangeCommand))
      {
        ret = true;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    
    return ret;
  }
}
