/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.jdeveloper.usage.event;

/**
 * Hears the method usages a search finds, then notifyFinished once.
 */
public interface MethodUsageListener
{
  void notifyMethodUsage(MethodUsageEvent event);

  void notifyFinished(UsageEvent event);

  void notifySkipped(UsageEvent event);
}
