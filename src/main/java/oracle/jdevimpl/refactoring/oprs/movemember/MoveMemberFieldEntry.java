/*
 * Represents a field as a table row whose text reads name:type, such as count:int, and whose
 * abstract and include-dependencies columns are hidden and read-only.
 */
package oracle.jdevimpl.refactoring.oprs.movemember;

import oracle.javatools.parser.java.v2.model.SourceFieldVariable;
import oracle.javatools.parser.java.v2.model.SourceMember;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;

public class MoveMemberFieldEntry extends MoveMemberMemberEntry {

  private SourceFieldVariable _field;

  MoveMemberFieldEntry(SourceFieldVariable field) {
    super();
    _field = field;
    String fieldName = _field.getName();
    SourceTypeReference type = _field.getSourceType();
    String typeName = type.getName();
    setText(fieldName + ":" + typeName);
  }

  SourceFieldVariable getField() {
    return _field;
  }

  /**
   * Columns 2 and 3 stay read-only even when enabled; other columns defer to the base rules.
   */
  boolean isCellEditable(int column) {
    switch (column) {
    case 2:
    case 3:
      return false;
    default:
      return super.isCellEditable(column);
    }
  }

  boolean isVisible(int column) {
    switch (column) {
    case 2:
    case 3:
      return false;
    default:
      return super.isVisible(column);
    }
  }

  SourceMember getSourceMember() {
    return getField();
  }

}
