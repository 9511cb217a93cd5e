/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.editor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.ToolTipManager;

import oracle.javatools.editor.highlight.HighlightStyle;

/**
 * A narrow strip beside an editor showing marks for the whole file, each at a height
 * proportional to its line, the last marked line at the bottom. Marks are grouped by category.
 */
public class FileOverviewMargin extends JComponent {
  private static final int WIDTH = 12;
  private static final int MARK_HEIGHT = 3;

  private static final Map<String, Color> _categoryColors = new HashMap<String, Color>();

  private final Map<String, List<LineMark>> _marks = new LinkedHashMap<String, List<LineMark>>();

  public FileOverviewMargin() {
    setPreferredSize(new Dimension(WIDTH, 0));
    ToolTipManager.sharedInstance().registerComponent(this);
  }

  /** Marks of this category are drawn in the style's background colour. */
  public static void setMarkColor(String category, HighlightStyle style) {
    synchronized (_categoryColors) {
      _categoryColors.put(category, style.getBackground());
    }
  }

  /** Adds a mark of the category on the given (0-based) line. */
  public void addMark(String category, int line, FileOverviewMark mark) {
    List<LineMark> marks = _marks.get(category);
    if (marks == null) {
      marks = new ArrayList<LineMark>();
      _marks.put(category, marks);
    }
    marks.add(new LineMark(line, mark));
    repaint();
  }

  /** Removes every mark of the category. */
  public void clearMarks(String category) {
    if (_marks.remove(category) != null) {
      repaint();
    }
  }

  @Override
  public String getToolTipText(MouseEvent e) {
    LineMark lineMark = findMark(e.getY());
    return lineMark != null ? lineMark.mark.getToolTipText(e) : null;
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    for (Map.Entry<String, List<LineMark>> entry : _marks.entrySet()) {
      g.setColor(colorOf(entry.getKey()));
      for (LineMark lineMark : entry.getValue()) {
        g.fillRect(2, yOf(lineMark.line), getWidth() - 4, MARK_HEIGHT);
      }
    }
  }

  private static Color colorOf(String category) {
    synchronized (_categoryColors) {
      Color color = _categoryColors.get(category);
      return color != null ? color : Color.GRAY;
    }
  }

  private int yOf(int line) {
    int lineCount = 1;
    for (List<LineMark> marks : _marks.values()) {
      for (LineMark lineMark : marks) {
        lineCount = Math.max(lineCount, lineMark.line + 1);
      }
    }
    int height = Math.max(0, getHeight() - MARK_HEIGHT);
    return (int)((long)line * height / lineCount);
  }

  private LineMark findMark(int y) {
    for (List<LineMark> marks : _marks.values()) {
      for (LineMark lineMark : marks) {
        int top = yOf(lineMark.line);
        if (y >= top - 1 && y <= top + MARK_HEIGHT + 1) {
          return lineMark;
        }
      }
    }
    return null;
  }

  private static final class LineMark {
    final int line;
    final FileOverviewMark mark;

    LineMark(int line, FileOverviewMark mark) {
      this.line = line;
      this.mark = mark;
    }
  }
}
