package oracle.jdeveloper.refactoring.dialogs;

import oracle.ide.Ide;
import oracle.ide.config.ClientSetting;
import oracle.ide.config.IdeSettings;
import oracle.ide.util.BitField;
import oracle.javatools.marshal.TransientMarker;
import oracle.javatools.util.Copyable;

/**
 * Integer supporting Copyable interface
 */
public class CopyableInteger implements Copyable
{
  /**
   * {@inheritDoc}
   */
  public Object copyTo(Object target)
  {
    // A non-null target must be a CopyableInteger, or the cast throws. With no target, the value
    // goes into a new instance.
    CopyableInteger copy =
      (target != null) ?
      (CopyableInteger)target : new CopyableInteger();
    copy._value = _value;

    return copy;
  }

  /**
   * @return Integer value
   */
  public int getValue()
  {
    return _value;
  }

  /**
   * Update integer value
   * @param value a new value
   */
  public void setValue(int value)
  {
    _value = value;
  }

  /**
   * Checks up setting flag for given mask.
   *
   * @param mask flag
   * @return Returns <code>true</code> if flag value is set otherwise
   *         <code>false</code>
   * @throws TransientMarker
   */
  public boolean isBitSet(int mask) throws TransientMarker
  {
    return BitField.isSet(_value, mask);
  }


  /**
   *
   * @param mask is integer mask representing the flag
   * @param set whether the flag is set or cleared
   * @exception TransientMarker
   */
  public void setBit(int mask, boolean set) throws TransientMarker
  {
    if (set)
    {
      _value = BitField.set(_value, mask);
    }
    else
    {
      _value = BitField.unset(_value, mask);
    }
  }

  /**
   * Returns the stored object, creating and storing one with the given defaults only when none
   * exists.
   */
  public static CopyableInteger loadCopyableInteger(String settingsKey,
                                                     int defaults)
  {
    IdeSettings settings = Ide.getSettings();

    CopyableInteger data =
      (CopyableInteger)settings.getData(settingsKey);
    if (data == null)
    {
      data = new CopyableInteger();
      data.setValue(defaults);

      ClientSetting.findOrCreate("oracle.jdeveloper").putData(settingsKey,
                                                              data);
    }

    return data;
  }


  public static void saveCopyableInteger(String settingsKey, int value)
  {
    // The default of 0 matters only when no entry exists, and it is overwritten at once. Saving
    // works by changing the stored instance, with no separate write.
    CopyableInteger copyableInteger = loadCopyableInteger(settingsKey, 0);
    copyableInteger.setValue(value);
  }

  private int _value;

}
