/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.jdeveloper.usage;

import java.util.concurrent.Callable;

import oracle.jdeveloper.usage.util.BackgroundTask;

/**
 * A running usage search. Its listener has heard every usage once isFinished is true.
 */
public class UsageQueryTask extends BackgroundTask<Void>
{
  public UsageQueryTask(Callable<Void> search)
  {
    super(search);
  }
}
