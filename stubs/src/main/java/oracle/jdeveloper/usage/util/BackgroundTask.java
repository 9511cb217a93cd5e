/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.jdeveloper.usage.util;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Work running in the background, polled with isFinished, with a line of progress text.
 */
public class BackgroundTask<T> extends FutureTask<T>
{
  private volatile String _progressText = "";

  public BackgroundTask(Callable<T> callable)
  {
    super(callable);
  }

  public boolean isFinished()
  {
    return isDone();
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
