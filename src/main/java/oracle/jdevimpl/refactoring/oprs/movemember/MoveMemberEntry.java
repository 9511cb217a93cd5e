/*
 * Holds one row of the move-member table: an included flag, display text, an abstract flag and an
 * include-dependencies flag in columns 0 to 3, plus a bit mask of enabled columns. Turning on
 * abstract or include-dependencies also includes the row, and subclasses supply the source offset
 * used to order rows.
 */
package oracle.jdevimpl.refactoring.oprs.movemember;

import java.awt.Color;

import oracle.ide.util.BitField;
import oracle.javatools.parser.java.v2.model.JavaType;

public abstract class MoveMemberEntry {

  private boolean _included;
  private String _text;
  private boolean _abstract;
  private boolean _includeDependencies;
  /**
   * One bit per column at 1 << column; -1 has every bit set, so all columns start enabled.
   */
  private int _enabledFields = -1;

  MoveMemberEntry() {
  }

  public MoveMemberEntry(String text) {
    setText(text);
  }

  /**
   * Columns outside 0 to 3 give null.
   */
  Object getValueAt(int column) {
    switch (column) {
    case 0:
      return isIncluded();
    case 1:
      return getText();
    case 2:
      return isAbstract();
    case 3:
      return isIncludeDependencies();
    default:
      return null;
    }
  }

  void setValueAt(int column, Object value) {
    switch (column) {
    case 0:
      // Any value but Boolean.TRUE, including null, clears the flag.
      setIncluded(Boolean.TRUE.equals(value));
      break;
    case 1:
      setText((String)value);
      break;
    case 2:
      setAbstract(Boolean.TRUE.equals(value));
      break;
    case 3:
      setIncludeDependencies(Boolean.TRUE.equals(value));
      break;
    }
  }

  boolean isIncluded() {
    return _included;
  }

  void setIncluded(boolean included) {
    _included = included;
  }

  String getText() {
    return _text;
  }

  void setText(String text) {
    _text = text;
  }

  boolean isAbstract() {
    return _abstract;
  }

  void setAbstract(boolean anAbstract) {
    // Turning abstract on also includes the row; turning it off leaves inclusion unchanged.
    if (anAbstract) {
      setIncluded(true);
    }
    _abstract = anAbstract;
  }

  boolean isIncludeDependencies() {
    return _includeDependencies;
  }

  void setIncludeDependencies(boolean includeDependencies) {
    if (includeDependencies) {
      setIncluded(true);
    }
    _includeDependencies = includeDependencies;
  }

  /**
   * Recurses through component types: a two-dimensional int array yields int, then int[], then
   * int[][].
   */
  protected String getShortTypeName(JavaType jotType) {
    if (!jotType.isArray()) {
      return jotType.getName();
    } else {
      JavaType componentType = jotType.getComponentType();
      String componentTypeName = getShortTypeName(componentType);
      return componentTypeName + "[]";
    }
  }

  /**
   * A disabled column is never editable, and column 1, the text, never is.
   */
  boolean isCellEditable(int column) {
    if (!isEnabled(column)) {
      return false;
    }
    switch (column) {
    case 1:
      return false;
    default:
      return true;
    }
  }

  boolean isEnabled(int column) {
    // Column 2, for example, tests bit value 4.
    return BitField.isSet(_enabledFields, (1 << column));
  }

  public void setEnabled(int column, boolean enabled) {
    if (enabled) {
      _enabledFields = BitField.set(_enabledFields, (1 << column));
    } else {
      _enabledFields = BitField.unset(_enabledFields, (1 << column));
    }
  }

  boolean isVisible(int column) {
    return true;
  }

  String getTooltipAt(int column) {
    return null;
  }

  Color getCellForeground(int column) {
    return null;
  }

  abstract int getStartOffset();

}
