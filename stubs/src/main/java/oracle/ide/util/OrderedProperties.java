/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.util;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/** Properties that keep the order in which keys were loaded or set; store writes them so. */
public class OrderedProperties extends Properties {
  private final Map<Object, Object> _ordered = new LinkedHashMap<Object, Object>();

  public synchronized Object put(Object key, Object value) {
    _ordered.put(key, value);
    return super.put(key, value);
  }

  public synchronized Object remove(Object key) {
    _ordered.remove(key);
    return super.remove(key);
  }

  public synchronized void clear() {
    _ordered.clear();
    super.clear();
  }

  public synchronized Enumeration<Object> keys() {
    return Collections.enumeration(_ordered.keySet());
  }

  public Set<Object> keySet() {
    return Collections.unmodifiableSet(_ordered.keySet());
  }

  public Set<Map.Entry<Object, Object>> entrySet() {
    return Collections.unmodifiableMap(new LinkedHashMap<Object, Object>(_ordered)).entrySet();
  }
}
