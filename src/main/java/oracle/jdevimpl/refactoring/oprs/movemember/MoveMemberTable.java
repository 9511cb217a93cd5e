/*
 * Swing table that draws each cell from the per-row state held by MoveMemberTableModel. For every
 * cell, getCellRenderer asks the model whether the cell is visible and enabled, and for its
 * tooltip and foreground, and pushes these onto the shared renderer; hidden cells get a separate
 * invisible renderer instead. The base renderer may reset the foreground while rendering, so a
 * subclass remembers the colour set in getCellRenderer and restores it afterwards.
 */
package oracle.jdevimpl.refactoring.oprs.movemember;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;

import oracle.javatools.controls.nicetable.NiceTable;
import oracle.javatools.controls.nicetable.NiceTableCellRenderer;

/**
 * The table at the center of the MoveMember dialog.
 */
class MoveMemberTable
  extends NiceTable
{
  /** Renderer used for cells that are not visible */
  private InvisibleRenderer _invisibleRenderer;

  private final Color _selectionForeground =
    UIManager.getColor("Table.selectionForeground");
  private final Color _foreground =
    UIManager.getColor("Table.foreground");

  public MoveMemberTable(MoveMemberTableModel moveMemberTableModel,
                         DefaultTableColumnModel tableColumnModel)
  {
    super(moveMemberTableModel);
    _invisibleRenderer = new InvisibleRenderer();

    setColumnModel(tableColumnModel);
    NiceTableCellRenderer niceTableCellRenderer =
      new MyNiceTableCellRenderer();
    setDefaultRenderer(Object.class, niceTableCellRenderer);
  }

  public void tableChanged(TableModelEvent e)
  {
    super.tableChanged(e);
    // One edit can change the inclusion, colour and tooltip of other rows, so the whole table is
    // repainted rather than only the updated cell.
    repaint();
  }

  public TableCellRenderer getCellRenderer(int row, int column)
  {
    TableCellRenderer renderer = null;
    MoveMemberTableModel moveMemberTableModel =
      (MoveMemberTableModel)getModel();
    boolean visible = moveMemberTableModel.isVisible(row, column);
    if (visible)
    {
      renderer = super.getCellRenderer(row, column);
      boolean enabled = moveMemberTableModel.isEnabled(row, column);

      String tooltipText = moveMemberTableModel.getTooltipAt(row, column);
      Color cellForeground = moveMemberTableModel.getCellForeground(row, column);

      // A null colour from the model means no highlight, so the standard look-and-feel colour is
      // used, picked by selection state.
      if (cellForeground == null)
      {
        if (isCellSelected(row, column))
        {
          cellForeground = _selectionForeground;
        }
        else
        {
          cellForeground = _foreground;
        }
      }

      // The default renderer is shared by all cells, so each property is set every time; otherwise
      // state from the previously drawn cell would carry over.
      JComponent component = (JComponent)renderer;
      component.setEnabled(enabled);
      component.setForeground(cellForeground);
      component.setToolTipText(tooltipText);
    }
    else
    {
      renderer = _invisibleRenderer;
    }
    return renderer;
  }

  /**
   * Awful hack to prevent cell foregrounds from being hammered by the
   * NiceTable renderer
   */
  private static class MyNiceTableCellRenderer extends NiceTableCellRenderer
  {
    private Color _savedForeground;

    public MyNiceTableCellRenderer()
    {
    }

    public void setForeground(Color c)
    {
      // getCellRenderer calls this before rendering, so it records the colour chosen for the cell
      // about to be drawn.
      _savedForeground = c;
      super.setForeground(c);
    }

    public Component getTableCellRendererComponent(
            JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column)
    {
      // Copied first because the super call may itself call setForeground and overwrite the saved
      // field.
      Color doNotChangeMyForeground = _savedForeground;

      Component c =
          super.getTableCellRendererComponent(
                  table,
                  value,
                  isSelected,
                  hasFocus,
                  row,
                  column);

      // Selected cells, and all cells of a disabled table, keep the base renderer's colours.
      if (table.isEnabled() && !isSelected)
      {
        if (doNotChangeMyForeground != null)
        {
          setForeground(doNotChangeMyForeground);
        }
      }
      // Clearing the field stops a colour set for one cell from being restored on a later cell
      // that set none.
      _savedForeground = null;
      return c;
    }
  }
}
