/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.jdeveloper.sourcecolors;

import java.awt.Color;
import java.awt.Component;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Map;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * A tree cell renderer that also draws AttributedString values (lines of source code), keeping
 * their foreground colours, bold, oblique and strikethrough runs.
 */
public class CodeTreeCellRenderer extends DefaultTreeCellRenderer {
  public CodeTreeCellRenderer() {
    super();
  }

  @Override
  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
                                                boolean expanded, boolean leaf, int row,
                                                boolean hasFocus) {
    Object shown = value instanceof AttributedString ? toHtml((AttributedString)value) : value;
    return super.getTreeCellRendererComponent(tree, shown, sel, expanded, leaf, row, hasFocus);
  }

  private static String toHtml(AttributedString attributedString) {
    StringBuilder html = new StringBuilder("<html><pre style=\"margin:0\">");
    AttributedCharacterIterator it = attributedString.getIterator();
    while (it.getIndex() < it.getEndIndex()) {
      int runEnd = it.getRunLimit();
      Map<AttributedCharacterIterator.Attribute, Object> attributes = it.getAttributes();
      StringBuilder open = new StringBuilder();
      StringBuilder close = new StringBuilder();
      Object foreground = attributes.get(TextAttribute.FOREGROUND);
      if (foreground instanceof Color) {
        open.append(String.format("<font color=\"#%06x\">", ((Color)foreground).getRGB() & 0xffffff));
        close.insert(0, "</font>");
      }
      if (TextAttribute.WEIGHT_BOLD.equals(attributes.get(TextAttribute.WEIGHT))) {
        open.append("<b>");
        close.insert(0, "</b>");
      }
      if (TextAttribute.POSTURE_OBLIQUE.equals(attributes.get(TextAttribute.POSTURE))) {
        open.append("<i>");
        close.insert(0, "</i>");
      }
      if (TextAttribute.STRIKETHROUGH_ON.equals(attributes.get(TextAttribute.STRIKETHROUGH))) {
        open.append("<s>");
        close.insert(0, "</s>");
      }
      html.append(open);
      for (char c = it.current(); it.getIndex() < runEnd; c = it.next()) {
        switch (c) {
          case '<':
            html.append("&lt;");
            break;
          case '>':
            html.append("&gt;");
            break;
          case '&':
            html.append("&amp;");
            break;
          case '\t':
            html.append("    ");
            break;
          case '\r':
          case '\n':
            html.append(' ');
            break;
          default:
            html.append(c);
        }
      }
      html.append(close);
    }
    return html.append("</pre></html>").toString();
  }
}
