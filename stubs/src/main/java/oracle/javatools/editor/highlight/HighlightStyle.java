/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.editor.highlight;

import java.awt.Color;

/**
 * How a highlight is drawn: a foreground and a background colour, under a name. Styles of higher
 * priority are meant to be drawn over those of lower priority.
 */
public class HighlightStyle {
  private final String _name;
  private final String _displayName;
  private final int _priority;
  private final Color _foreground;
  private final Color _background;

  public HighlightStyle(String name, String displayName, int priority, Color foreground,
                        Color background) {
    _name = name;
    _displayName = displayName;
    _priority = priority;
    _foreground = foreground;
    _background = background;
  }

  public String getName() {
    return _name;
  }

  public String getDisplayName() {
    return _displayName;
  }

  public int getPriority() {
    return _priority;
  }

  public Color getForeground() {
    return _foreground;
  }

  public Color getBackground() {
    return _background;
  }
}
