/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.jdeveloper.usage.event;

import java.net.URL;

/**
 * A usage found in a file, between a start and an end offset.
 */
public class MethodUsageEvent extends UsageEvent
{
  private final int _startOffset;
  private final int _endOffset;

  public MethodUsageEvent(Object source, int usageCode, URL url, int startOffset, int endOffset)
  {
    super(source, usageCode, url);
    _startOffset = startOffset;
    _endOffset = endOffset;
  }
}
