/*
 * Describes one parameter of a changed method signature: its index in the current parameter list
 * plus an optional new type, name and default value. A null new type or name means that part is
 * unchanged.
 */
package oracle.jdeveloper.refactoring.criteria;

public class MetParam
{
  /**
   * Compared by ChangeMethodCriteria with the parameter's new index to detect reordering.
   */
  private int _oldPosition;
  private String _newType;
  private String _newName;
  private String _defaultValue;

  public MetParam(int oldPosition, String newType, String newName, String defaultValue)
  {
    super();
    _defaultValue = defaultValue;
    _newName = newName;
    _newType = newType;
    _oldPosition = oldPosition;
  }

  public int getOldPosition()
  {
    return _oldPosition;
  }

  public boolean isTypeChanged()
  {
    return _newType != null;
  }

  public boolean isNameChanged()
  {
    return _newName != null;
  }
  public String getNewType()
  {
    return _newType;
  }

  public String getNewName()
  {
    return _newName;
  }

  public String getDefaultValue()
  {
    return _defaultValue;
  }
}
