/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.index.task;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * A query running in the background: a Future of its result, with a line of progress text.
 */
public class BackgroundTask<T> extends FutureTask<T>
{
  private volatile String _progressText = "";

  public BackgroundTask(Callable<T> callable)
  {
    super(callable);
  }

  public String getProgressText()
  {
    return _progressText;
  }

  public void setProgressText(String progressText)
  {
    _progressText = progressText;
  }
}
