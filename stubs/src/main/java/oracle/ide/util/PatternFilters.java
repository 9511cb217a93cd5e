/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.util;

/** Include and exclude patterns over relative paths. With no patterns every path is in. */
public class PatternFilters {
  public boolean isIncluded(String relativePath) {
    return true;
  }
}
