/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A map from a key to a list of values, in the order the keys were first added. */
public class MultiMap<K, V> {
  private final Map<K, Collection<V>> _map = new LinkedHashMap<K, Collection<V>>();

  public void add(K key, V value) {
    getOrCreate(key).add(value);
  }

  /** Adds the values; the key is recorded even when there are none. */
  public void addAll(K key, Collection<? extends V> values) {
    getOrCreate(key).addAll(values);
  }

  /** The values of the key, or null when the key was never added. */
  public List<V> get(Object key) {
    return (List<V>)_map.get(key);
  }

  /** The values of the key, an empty list being recorded when the key is new. */
  public List<V> getOrCreate(K key) {
    List<V> values = get(key);
    if (values == null) {
      values = new ArrayList<V>();
      _map.put(key, values);
    }
    return values;
  }

  public Set<K> keySet() {
    return _map.keySet();
  }

  public Set<Map.Entry<K, Collection<V>>> entrySet() {
    return _map.entrySet();
  }
}
