/*
 * Builds a dialog that lists the given supertypes by qualified name in a single-selection list,
 * with the first one preselected, above a preview check box. The check box state is read from and
 * saved to a preference bit under PREFERENCE_KEY. init runs after the base constructor and builds
 * the controls. The OK button is enabled only while a supertype is selected, and getSupertype and
 * isPreview report the user's choice.
 */
package oracle.jdevimpl.refactoring.oprs.usersupertype;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import oracle.bali.share.nls.StringUtils;
import oracle.ide.Context;
import oracle.ide.util.ResourceUtils;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.jdeveloper.refactoring.dialogs.BaseDialog;
import oracle.jdeveloper.refactoring.dialogs.CopyableInteger;
import oracle.jdeveloper.resource.RefactoringArb;

/**
 * Dialog for Use Supertype Where Possible: which supertype of the class to use, and whether
 * to preview the changes.
 */
public class UseSupertypeDialog
  extends BaseDialog
{
  /**
   * Key passed to the base dialog; this dialog's saved settings are kept under it.
   */
  private final static String PREFERENCE_KEY = "USE_SUPERTYPE_DEFAULTS";

  /**
   * Bit index of the preview flag within the settings integer; init reads it and updateSettings
   * writes it.
   */
  private final static int PREF_PREVIEW = 1;

  private JList _supertypeList;
  private JCheckBox _preview;

  /**
   * @param ctx context information
   * @param supertypes the supertypes to choose from; the first is selected
   */
  public UseSupertypeDialog(Context ctx, List<JavaClass> supertypes)
  {
    super(PREFERENCE_KEY, ctx);
    init(supertypes);
  }

  @Override
  protected String getTitle()
  {
    return StringUtils.stripMnemonic(RefactoringArb.getString(99));
  }

  @Override
  protected JComponent getDefaultFocusedComponent()
  {
    return _supertypeList;
  }

  @Override
  protected int getDefaultPreferences()
  {
    // Every bit is clear in the defaults, PREF_PREVIEW included.
    return 0;
  }

  @Override
  protected String getHelpTopicID()
  {
    return "f1_jrf_dusesupertype_html";
  }

  @Override
  protected void updateSettings(CopyableInteger preferences)
  {
    preferences.setBit(PREF_PREVIEW, isPreview());
  }

  @Override
  protected void updateOKButton()
  {
    // init runs only after the base constructor, so this guard keeps getSupertype from reading the
    // list before it exists.
    if (isInitialized())
    {
      setOKButtonEnabled(getSupertype() != null);
    }
  }

  private void init(List<JavaClass> supertypes)
  {
    JLabel listLabel = new JLabel();
    _supertypeList = new JList(supertypes.toArray());
    _supertypeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // With an empty list, index 0 is out of range and JList selects nothing, so getSupertype
    // returns null and OK stays disabled.
    _supertypeList.setSelectedIndex(0);
    // The row count is clamped to 4..10: 2 supertypes give 4 rows, 6 give 6, and 25 give 10 with a
    // scroll bar.
    _supertypeList.setVisibleRowCount(Math.min(10, Math.max(4, supertypes.size())));
    _supertypeList.setCellRenderer(new DefaultListCellRenderer()
    {
      public Component getListCellRendererComponent(JList list, Object value, int index,
                                                    boolean selected, boolean focus)
      {
        // JavaType values are shown by their qualified name; any other value is passed through
        // unchanged.
        Object text = value instanceof JavaType ? ((JavaType) value).getQualifiedName() : value;
        return super.getListCellRendererComponent(list, text, index, selected, focus);
      }
    });
    ResourceUtils.resLabel(listLabel, _supertypeList, RefactoringArb.getString(101));
    updateOnSelectionChange(_supertypeList);

    _preview = new JCheckBox();
    ResourceUtils.resButton(_preview, RefactoringArb.getString(54));
    _preview.setSelected(getSettings().isBitSet(PREF_PREVIEW));

    Insets ins = new Insets(2, 2, 2, 2);
    add(listLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                                          GridBagConstraints.NONE, ins, 0, 0));
    // Only the list's scroll pane has weight and BOTH fill, so it takes any extra space while the
    // label and the check box keep their size.
    add(new JScrollPane(_supertypeList),
        new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                               GridBagConstraints.BOTH, ins, 0, 0));
    add(_preview, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                                         GridBagConstraints.NONE, ins, 2, 0));
  }

  /**
   * The chosen supertype, or null.
   */
  public JavaClass getSupertype()
  {
    // Null when nothing is selected; single selection means there is at most one value.
    return (JavaClass) _supertypeList.getSelectedValue();
  }

  public boolean isPreview()
  {
    return _preview.isSelected();
  }
}
