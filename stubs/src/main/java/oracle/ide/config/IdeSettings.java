/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.config;

import java.util.HashMap;
import java.util.Map;

/** The IDE's settings (Ide.getSettings()), kept in memory for the session. */
public class IdeSettings {
  private final Map<String, Object> _data = new HashMap<String, Object>();

  public synchronized Object getData(String key) {
    return _data.get(key);
  }

  /** Used by ClientSetting.putData. */
  synchronized void putData(String key, Object data) {
    _data.put(key, data);
  }
}
