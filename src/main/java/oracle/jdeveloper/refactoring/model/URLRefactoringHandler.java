package oracle.jdeveloper.refactoring.model;

import oracle.ide.model.Node;
import oracle.ide.model.Project;

/**
 * Basic refactoring handler; the affected nodes default to the distinct nodes of the usages.
 */
public abstract class URLRefactoringHandler extends URLHandler
{

  /**
   * By default there is one node for each distinct URL among the usages. Handlers that work from
   * other data override this.
   */
  public Node[] getAffectedNodes(SearchOperation searchOperation,
                                 UsageModel      usages,
                                 Project         includedProject)
  {
    return usages.getDistinctNodes();
  }
    
  public abstract boolean doChanges(SearchOperation searchOperation,
                                    UsageModel      usages,
                                    Project         includedProject);
}
