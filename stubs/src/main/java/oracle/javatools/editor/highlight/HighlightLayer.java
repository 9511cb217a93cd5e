/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.editor.highlight;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

/**
 * A set of highlights on one editor pane, drawn with the pane's Swing highlighter and removable
 * together. Created and destroyed through BasicEditorPane.
 */
public class HighlightLayer {
  private final JTextComponent _component;
  private final List<HighlightedText> _highlights = new ArrayList<HighlightedText>();

  public HighlightLayer(JTextComponent component) {
    _component = component;
  }

  /**
   * Highlights the text from start to end in the style's background colour. Offsets outside the
   * document are clamped to it.
   */
  public HighlightedText addHighlight(HighlightStyle style, int start, int end) {
    int length = _component.getDocument().getLength();
    int from = Math.max(0, Math.min(start, length));
    int to = Math.max(from, Math.min(end, length));
    Highlighter highlighter = _component.getHighlighter();
    try {
      Object tag = highlighter.addHighlight(from, to,
          new DefaultHighlighter.DefaultHighlightPainter(style.getBackground()));
      HighlightedText text = new HighlightedText(highlighter, tag);
      _highlights.add(text);
      return text;
    } catch (BadLocationException e) {
      throw new IllegalArgumentException("Bad highlight range " + start + ".." + end, e);
    }
  }

  public void removeAllHighlights() {
    for (HighlightedText text : _highlights) {
      text.remove();
    }
    _highlights.clear();
  }
}
