/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.jdeveloper.usage.event;

import java.net.URL;

/**
 * A usage search event. The codes: 0 finished; 3 file skipped (no source file for the URL);
 * 4 a method named in a javadoc reference; class usages: 101 declaration, 102 import, 103 extends or
 * implements, 104 new, 105 other type use, 106 field type, 107 javadoc reference, 108 local
 * variable type, 109 parameter type, 110 cast type, 111 static qualifier;
 * 201 field declaration or javadoc reference, 202 field access; 301 constructor declaration,
 * 302 this(..), 303 super(..), 304 new C(..); 401 method declaration, 402 method call.
 */
public class UsageEvent
{
  private final Object _source;
  private final int _usageCode;
  private final URL _url;

  public UsageEvent(Object source, int usageCode)
  {
    this(source, usageCode, null);
  }

  public UsageEvent(Object source, int usageCode, URL url)
  {
    _source = source;
    _usageCode = usageCode;
    _url = url;
  }

  public int getUsageCode()
  {
    return _usageCode;
  }

  public URL getURL()
  {
    return _url;
  }
}
