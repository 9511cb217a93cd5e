/*
 * Swing table model whose rows are move-member entries, one per member or interface, with four
 * fixed columns: include, member text, abstract and include dependencies. Each per-cell query is
 * handed to the row's entry together with the column index, including the extra visibility,
 * enabled, tooltip and colour queries used by MoveMemberTable. Rows are only appended through
 * addEntry, and getEntries returns the live list.
 */
package oracle.jdevimpl.refactoring.oprs.movemember;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import oracle.jdeveloper.resource.RefactoringArb;

/**
 * Table model shared by the move member dialogs.
 */
public class MoveMemberTableModel extends AbstractTableModel
{
  /** the column for 'included' */      
  public static final int COLUMN_INCLUDED      = 0;
  /** the column for the member text */       
  public static final int COLUMN_MEMBER        = 1;
  /** the column for 'abstract' */     
  public static final int COLUMN_ABSTRACT      = 2;
  /** the column for 'include dependencies' */     
  public static final int COLUMN_DEPENDENCIES  = 3;
  /** the first column */
  public static final int COLUMN_FIRST = COLUMN_INCLUDED;
  /** the last column */  
  public static final int COLUMN_LAST = COLUMN_DEPENDENCIES;

  /** table column headers */
  private String[] _headers =
  {
    " ",
    " ",
    RefactoringArb.getString(223),
    RefactoringArb.getString(224),
  };

  private ArrayList _entries = new ArrayList ();

  public MoveMemberTableModel()
  {
  }

  public int getColumnCount()
  {
    return _headers.length;
  }

  public int getRowCount()
  {
    return _entries.size();
  }

  public boolean isCellEditable(int row, int column)
  {
    // Editability is decided per row, so an interface row can refuse the dependencies column while
    // method rows accept it.
    return getEntry(row).isCellEditable(column);
  }

  public Class getColumnClass(int columnIndex)
  {
    switch (columnIndex)
    {
      case COLUMN_MEMBER       : return String.class;
      case COLUMN_INCLUDED     :
      case COLUMN_ABSTRACT     :
      case COLUMN_DEPENDENCIES : return Boolean.class;
    }
    // Any index outside 0 to 3 returns null.
    return null;
  }

  public Object getValueAt(int rowIndex, int columnIndex)
  {
    MoveMemberEntry entry = getEntry(rowIndex);
    return entry.getValueAt(columnIndex);
  }

  public void setValueAt(Object aValue, int rowIndex, int columnIndex)
  {
    MoveMemberEntry entry = getEntry(rowIndex);
    entry.setValueAt(columnIndex, aValue);
    // Only this cell is reported as changed; other rows that depend on it are refreshed by the
    // table's full repaint.
    fireTableCellUpdated(rowIndex, columnIndex);
  }

  private MoveMemberEntry getEntry(int rowIndex)
  {
    // A row outside 0 to getRowCount()-1 throws IndexOutOfBoundsException; there is no check here.
    return (MoveMemberEntry)_entries.get(rowIndex);
  }

  public String getColumnName(int columnIndex)
  {
    return _headers[columnIndex];
  }

  public boolean isEnabled(int row, int column)
  {
    MoveMemberEntry entry = getEntry(row);
    return entry.isEnabled(column);
  }

  public boolean isVisible(int row, int column)
  {
    MoveMemberEntry entry = getEntry(row);
    return entry.isVisible(column);
  }

  public static int getColumnWidth(int column)
  {
    switch (column)
    {
      // Width hints: 10 for the checkbox, 200 for the member text and 60 for each other column.
      case COLUMN_INCLUDED : return 10;
      case COLUMN_MEMBER   : return 200;
    }
    return 60;
  }

  public Color getCellForeground(int row, int column)
  {
    MoveMemberEntry entry = getEntry (row);
    return entry.getCellForeground(column);
  }

  public void addEntry(MoveMemberEntry entry)
  {
    // No change event is fired here, so a table already showing the model learns of the new row
    // only when some later event is fired.
    _entries.add(entry);
  }

  public ArrayList getEntries()
  {
    return _entries;
  }

  public String getTooltipAt(int row, int column)
  {
    MoveMemberEntry entry = getEntry (row);
    return entry.getTooltipAt(column);
  }

}
