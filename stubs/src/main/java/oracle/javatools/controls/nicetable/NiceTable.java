/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.controls.nicetable;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * A JTable that can size its columns to their contents, with a renderer for cells that show
 * nothing.
 */
public class NiceTable extends JTable {
  private static final int CELL_MARGIN = 8;

  public NiceTable(TableModel model) {
    super(model);
  }

  /** Sets each column's width to the widest of its header and its cells. */
  public void autoSizeColumnsToFit() {
    for (int column = 0; column < getColumnCount(); column++) {
      TableColumn tableColumn = getColumnModel().getColumn(column);
      int width = 0;

      TableCellRenderer headerRenderer = tableColumn.getHeaderRenderer();
      if (headerRenderer == null && getTableHeader() != null) {
        headerRenderer = getTableHeader().getDefaultRenderer();
      }
      if (headerRenderer != null) {
        Component c = headerRenderer.getTableCellRendererComponent(this, tableColumn.getHeaderValue(),
                                                                   false, false, -1, column);
        width = c.getPreferredSize().width;
      }
      for (int row = 0; row < getRowCount(); row++) {
        Component c = prepareRenderer(getCellRenderer(row, column), row, column);
        width = Math.max(width, c.getPreferredSize().width);
      }

      width += CELL_MARGIN;
      tableColumn.setPreferredWidth(width);
      tableColumn.setWidth(width);
    }
  }
}
