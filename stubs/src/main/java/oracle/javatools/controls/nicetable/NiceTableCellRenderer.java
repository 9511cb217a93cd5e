/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.controls.nicetable;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * The cell renderer of NiceTable.
 */
public class NiceTableCellRenderer extends DefaultTableCellRenderer {
  public NiceTableCellRenderer() {
    super();
  }
}
