package oracle.jdevimpl.refactoring.oprs.movemember;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a cell of the move member table that does not apply to its row as empty,
 * whatever its value.
 */
class InvisibleRenderer implements TableCellRenderer
{
  private final JLabel _empty = new JLabel();

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                 boolean hasFocus, int row, int column)
  {
    _empty.setOpaque(true);
    _empty.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
    return _empty;
  }
}
