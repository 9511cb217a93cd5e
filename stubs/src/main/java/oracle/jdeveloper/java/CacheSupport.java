/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.jdeveloper.java;

/**
 * Counts the users of a Java manager's caches; while one is active, the caches are kept.
 */
public class CacheSupport
{
  private int _useCount;

  public synchronized void beginCacheUse()
  {
    _useCount++;
  }

  public synchronized void endCacheUse()
  {
    if (_useCount == 0)
      throw new IllegalStateException("endCacheUse without beginCacheUse");
    _useCount--;
  }
}
