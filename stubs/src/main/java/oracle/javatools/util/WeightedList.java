/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list kept in ascending order of weight; items of equal weight keep the order they were added
 * in.
 */
public class WeightedList<T> {
  private final List<T> _items = new ArrayList<T>();
  private final List<Double> _weights = new ArrayList<Double>();

  public void add(T item, double weight) {
    int i = 0;
    while (i < _weights.size() && _weights.get(i).doubleValue() <= weight) {
      i++;
    }
    _items.add(i, item);
    _weights.add(i, Double.valueOf(weight));
  }

  /** Removes the first occurrence of item; returns whether it was present. */
  public boolean remove(T item) {
    int i = _items.indexOf(item);
    if (i < 0) {
      return false;
    }
    _items.remove(i);
    _weights.remove(i);
    return true;
  }

  /** Iterates over a snapshot, so the list may change while the iterator is in use. */
  public Iterator<T> iterator() {
    return new ArrayList<T>(_items).iterator();
  }
}
