/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.editor.highlight;

import javax.swing.text.Highlighter;

/**
 * One highlighted range of a HighlightLayer. Its offsets follow edits of the document.
 */
public class HighlightedText {
  private final Object _tag;
  private final Highlighter _highlighter;

  HighlightedText(Highlighter highlighter, Object tag) {
    _highlighter = highlighter;
    _tag = tag;
  }

  public int getStartOffset() {
    return ((Highlighter.Highlight)_tag).getStartOffset();
  }

  public int getEndOffset() {
    return ((Highlighter.Highlight)_tag).getEndOffset();
  }

  void remove() {
    _highlighter.removeHighlight(_tag);
  }
}
