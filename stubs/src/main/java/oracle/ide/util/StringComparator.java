/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.util;

import java.util.Comparator;

/** Orders objects by their strings, ignoring case first. */
public class StringComparator implements Comparator<Object> {
  public int compare(Object o1, Object o2) {
    String s1 = String.valueOf(o1);
    String s2 = String.valueOf(o2);
    int ret = s1.compareToIgnoreCase(s2);
    return ret != 0 ? ret : s1.compareTo(s2);
  }
}
