/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.performance;

/** Receives timings of IDE operations. This stand-in does not record them. */
public final class PerformanceLogger {
  private static final PerformanceLogger _instance = new PerformanceLogger();

  private PerformanceLogger() {
  }

  public static PerformanceLogger get() {
    return _instance;
  }

  public void startTiming(String key) {
  }

  public void stopTiming(String key, String description) {
  }

  public void log(String key, String detail, long nanos) {
  }
}
