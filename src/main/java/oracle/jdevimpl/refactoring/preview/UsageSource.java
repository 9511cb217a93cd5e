package oracle.jdevimpl.refactoring.preview;

import oracle.ide.Context;
import oracle.jdeveloper.refactoring.model.UsageModel;

/**
 * A source of usages that a usages or preview log page shows, and that can run the
 * refactoring on the usages the user left included.
 */
public interface UsageSource
{
  /**
   * The context the operation was started from.
   */
  public Context getContext();

  /**
   * The short title, shown on the page's tab.
   */
  public String getShortTitle();

  /**
   * The long title, shown at the root of the usages tree.
   */
  public String getLongTitle();

  /**
   * Whether a search can be run (again), e.g. for a Refresh.
   */
  public boolean canSearch();

  /**
   * Runs the search.
   *
   * @return true if the search found something.
   */
  public boolean doSearch();

  /**
   * The usages found by the last search.
   */
  public UsageModel getUsageModel();

  /**
   * Runs the refactoring on the usages found.
   *
   * @return true if the refactoring succeeded.
   */
  public boolean doRefactoring();
}
