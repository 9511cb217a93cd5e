/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.jdeveloper.usage.event;

/**
 * Hears the constructor usages a search finds, then notifyFinished once.
 */
public interface ConstructorUsageListener
{
  void notifyConstructorUsage(ConstructorUsageEvent event);

  void notifyFinished(UsageEvent event);

  void notifySkipped(UsageEvent event);
}
