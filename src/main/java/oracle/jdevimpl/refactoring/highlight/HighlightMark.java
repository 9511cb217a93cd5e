package oracle.jdevimpl.refactoring.highlight;

import java.awt.event.MouseEvent;

import oracle.javatools.editor.FileOverviewMark;

final class HighlightMark implements FileOverviewMark {
  private int _from;
  private int _to;
  private String _tooltip;
  
  public HighlightMark(int from, int to, String tooltip) {
    _from = from;
    _to = to;
    _tooltip = tooltip;
  }
  /**
   * Get the severity of the error described by this Mark. It could be
   * one of  #NONE #INFO #WARNING or #ERROR.
   */
  public int getSeverity() {
    // Always 0, whatever the range or tooltip.
    return 0;
  }

  /**
   * Returns the start offset of the mark within the document
   */
  public int getSelectionStart() {
    return _from;
  }

  /**
   * Returns the length of the mark within the document.
   */
  public int getSelectionLength() {
    // For example, from 10 and to 15 gives length 5. The value is negative if to is less than
    // from.
    return _to - _from;
  }

  /**
   * Get the tooltip text that should be displayed for this mark.
   */
  public String getToolTipText(MouseEvent mouseEvent) {
    return _tooltip;
  }
}
