/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map from each key to a list of values. Keys keep their insertion order; a key is present only
 * once a value (or an empty list through getOrCreate) has been stored for it.
 */
public class MultiMap<K, V> {
  private final Map<K, Collection<V>> _map = new LinkedHashMap<K, Collection<V>>();

  /** Returns the values of key, or null when the key has none. */
  public List<V> get(Object key) {
    return (List<V>)_map.get(key);
  }

  /** Returns the values of key, storing an empty list for it first when there is none. */
  public List<V> getOrCreate(K key) {
    List<V> values = get(key);
    if (values == null) {
      values = new ArrayList<V>();
      _map.put(key, values);
    }
    return values;
  }

  public void add(K key, V value) {
    getOrCreate(key).add(value);
  }

  public void addAll(K key, Collection<? extends V> values) {
    getOrCreate(key).addAll(values);
  }

  public Set<K> keySet() {
    return _map.keySet();
  }

  public Set<Map.Entry<K, Collection<V>>> entrySet() {
    return _map.entrySet();
  }
}
