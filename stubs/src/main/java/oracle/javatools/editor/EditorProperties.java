/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.editor;

import oracle.javatools.editor.highlight.HighlightRegistry;

/**
 * Settings shared by all editors.
 */
public class EditorProperties {
  private static final EditorProperties INSTANCE = new EditorProperties();

  private final HighlightRegistry _highlightRegistry = new HighlightRegistry();

  private EditorProperties() {
  }

  public static EditorProperties getProperties() {
    return INSTANCE;
  }

  public HighlightRegistry getHighlightRegistry() {
    return _highlightRegistry;
  }
}
