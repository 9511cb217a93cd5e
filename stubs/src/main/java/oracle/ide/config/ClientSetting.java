/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.config;

import java.util.HashMap;
import java.util.Map;

import oracle.ide.Ide;

/** A named group of settings; what it stores is read back through Ide.getSettings().getData. */
public class ClientSetting {
  private static final Map<String, ClientSetting> _settings = new HashMap<String, ClientSetting>();

  private ClientSetting() {
  }

  public static ClientSetting findOrCreate(String name) {
    synchronized (_settings) {
      ClientSetting setting = _settings.get(name);
      if (setting == null) {
        setting = new ClientSetting();
        _settings.put(name, setting);
      }
      return setting;
    }
  }

  public void putData(String key, Object data) {
    Ide.getSettings().putData(key, data);
  }
}
