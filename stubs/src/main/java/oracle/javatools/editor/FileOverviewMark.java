/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.editor;

import java.awt.event.MouseEvent;

/**
 * A mark shown in the FileOverviewMargin beside an editor.
 */
public interface FileOverviewMark {
  /** How serious the marked thing is; 0 for a plain mark. */
  int getSeverity();

  /** Start offset of the marked text in the document. */
  int getSelectionStart();

  /** Length of the marked text. */
  int getSelectionLength();

  /** Tooltip shown when the mouse is over the mark. */
  String getToolTipText(MouseEvent mouseEvent);
}
