/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.ceditor.find;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.javatools.editor.BasicEditorPane;

/**
 * Steps through and clears the highlights of the registered highlighters.
 */
public class FindNavigator {
  private static final FindNavigator INSTANCE = new FindNavigator();

  private final List<NavigableHighlighter> _highlighters =
    new CopyOnWriteArrayList<NavigableHighlighter>();
  private boolean _searchHighlightMode;

  public static FindNavigator getFindNavigator() {
    return INSTANCE;
  }

  public void registerNavigableHighlighter(NavigableHighlighter highlighter) {
    _highlighters.add(highlighter);
  }

  public boolean hasHighlights(BasicEditorPane editorPane) {
    for (NavigableHighlighter highlighter : _highlighters) {
      if (highlighter.hasHighlights(editorPane)) {
        return true;
      }
    }
    return false;
  }

  public void clearHighlights(BasicEditorPane editorPane) {
    for (NavigableHighlighter highlighter : _highlighters) {
      highlighter.clearHighlights(editorPane);
    }
  }

  /** Whether next and previous go to highlights rather than to search matches. */
  public void setSearchHighlightMode(boolean searchHighlightMode) {
    _searchHighlightMode = searchHighlightMode;
  }
}
