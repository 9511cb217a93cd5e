/*
 * Configures a find-usages search for one Java class or interface, offering checkboxes for the
 * type itself and for its members. The checkbox states persist as bits of an integer settings
 * value stored under PREFERENCE_KEY; createWhatPanel reads them and updateSettings writes them
 * back. Each checkbox click goes through actionPerformed to updateOKButton, which keeps OK enabled
 * only while at least one box is checked.
 */
package oracle.jdevimpl.refactoring.search;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import oracle.ide.Context;
import oracle.ide.util.ResourceUtils;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.jdeveloper.refactoring.dialogs.CopyableInteger;
import oracle.jdeveloper.resource.RefactoringArb;

public class FindClassDialog
  extends FindDialog
  implements ActionListener
{
  public static final String PREFERENCE_KEY = "FIND_CLASS_DLG_DEFAULTS";
  /**
   * Distinct bit flags let both choices fit in one settings value; with both checked the value is
   * 0x3.
   */
  private static int PREF_CLASS = 0x1;
  private static int PREF_MEMBERS = 0x2;

  private JavaClass _javaClass;
    
  private JCheckBox _findClass;
  private JCheckBox _findMembers;

  public FindClassDialog(
    Context context, 
    JavaClass javaClass)
  {
    super(PREFERENCE_KEY, context);    
    _javaClass = javaClass;
    init();
  }

  @Override
  protected JPanel createWhatPanel()
  {
    CopyableInteger settings = getSettings();
    Insets insets = new Insets(2, 2, 2, 2);

    _findClass = new JCheckBox();
    // The initial state comes from the saved settings bit.
    _findClass.setSelected(settings.isBitSet(PREF_CLASS));
    // Resource key of the checkbox label, depending on interface or class
    int key =
      _javaClass.isInterface() ?
      60 :
      59;
    ResourceUtils.resButton(_findClass, RefactoringArb.getString(key));
    _findClass.addActionListener(this);

    _findMembers = new JCheckBox();
    _findMembers.setSelected(settings.isBitSet(PREF_MEMBERS));
    ResourceUtils.resButton(
      _findMembers, 
      RefactoringArb.getString(61));
    _findMembers.addActionListener(this);

    JPanel what = new JPanel(new GridBagLayout());
    what.setBorder(
      BorderFactory.createTitledBorder(
        RefactoringArb.getString(158)));

    // The first row has no vertical weight and the second takes all of it, so extra height goes
    // below the boxes and both stay at the top.
    what.add(_findClass, new GridBagConstraints(0,0, 1,1, 1,0, 
      GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insets, 2, 0));
    what.add(_findMembers, new GridBagConstraints(0,1, 1,1, 1,1, 
      GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insets, 2, 0));

    return what;
  }

  @Override
  protected String getTitle()
  {
    String className = _javaClass.getName();
    // The class name fills the first placeholder of the resource pattern.
    return MessageFormat.format(
      RefactoringArb.getString(50), className);
  } // end getTitle

  @Override
  protected int getDefaultPreferences()
  {
    // When defaults apply, only the class checkbox is on.
    return PREF_CLASS;
  }

  @Override
  protected void updateOKButton()
  {
    // The checkboxes exist only after createWhatPanel runs, so calls made before initialization
    // are ignored.
    if(isInitialized())
    {
      setOKButtonEnabled(hasFindClass() || hasFindMembers());
    }
  }

  @Override
  protected void updateSettings(CopyableInteger settings)
  {
    // Bits set by the superclass are kept; only these two are overwritten from the checkbox
    // states.
    super.updateSettings(settings);
    settings.setBit(PREF_CLASS, hasFindClass());
    settings.setBit(PREF_MEMBERS, hasFindMembers());
  }

  @Override
  protected JComponent getDefaultFocusedComponent()
  {
    return _findClass;
  }
  
  @Override
  protected String getHelpTopicID()
  {
    return "f1_jed_usages_of_type_dlg_html";
  }

  // Public interface

  public boolean hasFindClass()
  {
    return _findClass.isSelected();
  }

  public boolean hasFindMembers()
  {
    return _findMembers.isSelected();
  }

  // Implementation of ActionListener interface

  @Override
  public void actionPerformed(ActionEvent e)
  {
    updateOKButton();
  }
}
