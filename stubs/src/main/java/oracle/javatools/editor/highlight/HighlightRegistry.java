/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.editor.highlight;

import java.util.HashMap;
import java.util.Map;

/**
 * The highlight styles known to the editors, by name.
 */
public class HighlightRegistry {
  private final Map<String, HighlightStyle> _styles = new HashMap<String, HighlightStyle>();

  /** Returns the style registered under name, or null. */
  public synchronized HighlightStyle lookupStyle(String name) {
    return _styles.get(name);
  }

  /** Registers the style under its name, replacing any earlier one. */
  public synchronized void registerStyle(HighlightStyle style) {
    _styles.put(style.getName(), style);
  }
}
