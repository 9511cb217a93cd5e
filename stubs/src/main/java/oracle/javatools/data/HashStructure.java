/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A tree of named values: each entry is a plain value or a nested HashStructure.
 */
public class HashStructure {
  private final Map<String, Object> _values = new LinkedHashMap<String, Object>();

  public HashStructure() {
  }

  /** Returns the boolean stored under name, false when there is none. */
  public synchronized boolean getBoolean(String name) {
    Object value = _values.get(name);
    return value instanceof Boolean && ((Boolean)value).booleanValue();
  }

  public synchronized void putBoolean(String name, boolean value) {
    _values.put(name, Boolean.valueOf(value));
  }

  /** Returns the nested structure stored under name, creating it when there is none. */
  public synchronized HashStructure getOrCreateHashStructure(String name) {
    Object value = _values.get(name);
    if (!(value instanceof HashStructure)) {
      value = new HashStructure();
      _values.put(name, value);
    }
    return (HashStructure)value;
  }
}
