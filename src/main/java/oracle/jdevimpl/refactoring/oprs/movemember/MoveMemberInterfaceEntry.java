/*
 * Shows one implemented interface as a row in the move-member table, labelled "implements" plus
 * the interface name; the abstract and dependencies cells are hidden, and the dependencies cell
 * cannot be edited.
 */
package oracle.jdevimpl.refactoring.oprs.movemember;

import oracle.javatools.parser.java.v2.model.JavaType;

/**
 * An <code>MoveMemberEntry</code> for interfaces.
 */
public class MoveMemberInterfaceEntry extends MoveMemberEntry
{
  private JavaType _interfaceClass;
  
  public MoveMemberInterfaceEntry (JavaType itface)
  {
    _interfaceClass = itface;
    String name = _interfaceClass.getName();
    setText("implements "+name); // NOTRANS
  }
  
  public JavaType getInterfaceClass()
  {
    return _interfaceClass;
  }
  
  boolean isCellEditable(int column)
  {
    switch (column)
    {
    case MoveMemberTableModel.COLUMN_DEPENDENCIES:
      return false;
    }
    return super.isCellEditable(column);
  }
  
  public boolean isVisible(int column)
  {
    switch (column)
    {
    case MoveMemberTableModel.COLUMN_ABSTRACT:
    case MoveMemberTableModel.COLUMN_DEPENDENCIES:
      return false;
    }
    return super.isVisible(column);
  }
  
  /**
   * Returns 0 because an interface row has no source member to take an offset from.
   */
  public int getStartOffset()
  {
    return 0;
  }
}
