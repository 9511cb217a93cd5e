/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.jdeveloper.usage.event;

/**
 * Hears the class usages a search finds, then notifyFinished once.
 */
public interface ClassUsageListener
{
  void notifyClassUsage(ClassUsageEvent event);

  void notifyFinished(UsageEvent event);

  void notifySkipped(UsageEvent event);
}
