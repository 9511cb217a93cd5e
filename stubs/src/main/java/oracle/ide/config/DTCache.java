/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.config;

import java.util.HashMap;
import java.util.Map;

/** Remembers dialog choices for the session. */
public class DTCache {
  private final Map<String, String> _strings = new HashMap<String, String>();

  public synchronized String getString(String key) {
    return _strings.get(key);
  }

  public synchronized void putString(String key, String value) {
    _strings.put(key, value);
  }
}
