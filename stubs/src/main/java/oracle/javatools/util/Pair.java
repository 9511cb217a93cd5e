/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.util;

/**
 * Two values held in public, mutable fields.
 */
public class Pair<T, U> {
  public T first;
  public U second;

  public Pair(T first, U second) {
    this.first = first;
    this.second = second;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Pair)) {
      return false;
    }
    Pair<?, ?> that = (Pair<?, ?>)o;
    return ModelUtil.areEqual(first, that.first) && ModelUtil.areEqual(second, that.second);
  }

  /** The first value's text: a table cell holding a pair shows (and edits) its first value. */
  @Override
  public String toString() {
    return String.valueOf(first);
  }

  @Override
  public int hashCode() {
    return (first == null ? 0 : first.hashCode()) * 31 + (second == null ? 0 : second.hashCode());
  }
}
