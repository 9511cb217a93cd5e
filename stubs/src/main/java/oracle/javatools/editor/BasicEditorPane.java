/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.editor;

import java.awt.Font;

import javax.swing.JEditorPane;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.PlainView;
import javax.swing.text.ViewFactory;

import oracle.javatools.editor.highlight.HighlightLayer;

/**
 * A plain-text editor pane, normally showing a BasicDocument: caret, selection and offsets are
 * those of JEditorPane. Named properties are kept as client properties; "indent-size" defaults
 * to 4.
 */
public class BasicEditorPane extends JEditorPane {
  private static final int DEFAULT_INDENT_SIZE = 4;

  public BasicEditorPane() {
    // Unwrapped lines, as in a code editor.
    setEditorKit(new DefaultEditorKit() {
      @Override
      public ViewFactory getViewFactory() {
        return PlainView::new;
      }
    });
    setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    putProperty("indent-size", Integer.valueOf(DEFAULT_INDENT_SIZE));
  }

  public void putProperty(Object key, Object value) {
    putClientProperty(key, value);
  }

  public Object getProperty(Object key) {
    return getClientProperty(key);
  }

  public HighlightLayer createHighlightLayer() {
    return new HighlightLayer(this);
  }

  /** Removes the layer's highlights; a null layer is ignored. */
  public void destroyHighlightLayer(HighlightLayer layer) {
    if (layer != null) {
      layer.removeAllHighlights();
    }
  }
}
