/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.controls.tree;

import javax.swing.Icon;

import oracle.ide.util.TriStateBoolean;

/**
 * What a CustomJTree row shows: icon, text and, when it has one, a check box. The user object is
 * whatever the row stands for.
 */
public class JTreeCellData {
  private final Icon _icon;
  private final String _text;
  private final boolean _hasCheckBox;
  private boolean _checked;
  private boolean _enabled = true;
  private Object _userObject;

  public JTreeCellData(Icon icon, String text, boolean hasCheckBox) {
    _icon = icon;
    _text = text;
    _hasCheckBox = hasCheckBox;
  }

  public Icon getIcon() {
    return _icon;
  }

  public String getText() {
    return _text;
  }

  public boolean hasCheckBox() {
    return _hasCheckBox;
  }

  public TriStateBoolean getCheckBoxState() {
    return _checked ? TriStateBoolean.TRUE : TriStateBoolean.FALSE;
  }

  public void setCheckBoxState(boolean checked) {
    _checked = checked;
  }

  public boolean isEnabled() {
    return _enabled;
  }

  /** A disabled row's check box cannot be changed by the user. */
  public void setEnabled(boolean enabled) {
    _enabled = enabled;
  }

  public Object getUserObject() {
    return _userObject;
  }

  public void setUserObject(Object userObject) {
    _userObject = userObject;
  }

  public String toString() {
    return _text;
  }
}
