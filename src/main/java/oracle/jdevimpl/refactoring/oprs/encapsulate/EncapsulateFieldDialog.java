/*
 * Builds the options panel for encapsulating a set of fields: a table of the candidate fields,
 * three radio groups (accessor access, field access, which references to replace), and checkboxes
 * for adding tasks and for preview. The constructor stores the field array and then calls init,
 * which creates the widgets, lays them out in a grid and restores the tasks and preview bits from
 * the saved settings. Once a hosting dialog is attached through setDlg, vetoableChange checks the
 * new getter and setter names when the dialog closes and can keep it open. Callers then read the
 * choices through the public getters.
 */
package oracle.jdevimpl.refactoring.oprs.encapsulate;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import oracle.bali.ewt.dialog.JEWTDialog;
import oracle.ide.Context;
import oracle.ide.controls.RadioKeyController;
import oracle.ide.util.ResourceUtils;
import oracle.javatools.controls.nicetable.NiceTable;
import oracle.jdeveloper.java.util.NamingUtil;
import oracle.jdeveloper.refactoring.dialogs.BaseDialog;
import oracle.jdeveloper.refactoring.dialogs.CopyableInteger;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;

public class EncapsulateFieldDialog
  extends BaseDialog
  implements VetoableChangeListener
{
  /**
   * Passed to the base dialog constructor as the key for this dialog's stored settings.
   */
  private final static String PREFERENCE_KEY = "ENCAP_DEFAULTS";
  /**
   * Bit numbers in the CopyableInteger settings. init reads both bits to set the checkboxes, and
   * updateSettings writes them back.
   */
  protected final static int PREF_TASKS   = 1;
  protected final static int PREF_PREVIEW = 2;

  /**
   * Fields in table row order: row i in the selection and validation code is _fields[i].
   */
  private final EncapsulatedField[]                   _fields;
  private JTable                                                _table;
  private JRadioButton                                _methodPublic, _methodProtected, _methodPrivate;
  private JRadioButton                                _fieldUnchanged, _fieldProtected, _fieldPrivate;
  private JRadioButton                                _replaceAll,
                                                        _replaceExceptClass;
  private JCheckBox                                   _preview;
  private JCheckBox                                   _addTasks;

  public EncapsulateFieldDialog( Context      context,
                                 EncapsulatedField[]        fields)
  {
    // The base constructor runs before _fields is assigned, and init reads _fields. So init is
    // called only after the assignment.
    super( PREFERENCE_KEY, context);
    _fields  = fields;
    init();
  }
  
  @Override
  protected String getTitle()
  {
    return RefactoringArb.getString( 339 );
  }

  @Override
  protected JComponent getDefaultFocusedComponent()
  {
    return _table;
  }

  @Override
  protected int getDefaultPreferences()
  {
    // Returns no bits, so neither PREF_TASKS nor PREF_PREVIEW is part of these defaults.
    return 0;
  }
  
  @Override
  public void setDlg(JEWTDialog dlg) {
    super.setDlg( dlg);
    // Listening for vetoable changes on the hosting dialog lets vetoableChange block closing while
    // a typed method name is not a Java identifier.
    dlg.addVetoableChangeListener(this);
  }

  /**
   * Writes the tasks bit, and the preview bit unless preview-only mode forced the checkbox.
   */
  @Override
  protected void updateSettings( CopyableInteger settings)
  {
    settings.setBit( PREF_TASKS, isAddTasksChecked());
    if (_preview.isEnabled())
    {
      settings.setBit( PREF_PREVIEW, hasPreview());
    }
  }

  @Override
  protected String getHelpTopicID()
  {
    return "f1_jrf_dencapsulatefields_html";
  }
  
  /*
   * Disables the OK button when no field is selected.
   */
  @Override
  protected void updateOKButton()
  {
    // Does nothing until the base dialog reports it is initialized, so early calls made while init
    // is still building widgets are ignored.
    if (isInitialized())
    {
      String message = null;
      boolean isValid = true;

      // OK stays disabled until at least one field is included. The message text passed on is null
      // in both cases.
      if (!hasFieldSelected())
      {
    	isValid = false;
      }

      setMessage( message, isValid);
      setOKButtonEnabled( isValid);                             
    }
  }
  
  private boolean hasFieldSelected() {
	  boolean hasFieldSelected = false;
	  
	  // The loop stops at the first included field. An empty array leaves the result false.
	  for (int i=0; !hasFieldSelected && i<_fields.length; i++) {
		  final EncapsulatedField field = _fields[i];
		  
		  if (field.isIncluded()) {
			  hasFieldSelected = true;
		  }
	  }
	  
	  return hasFieldSelected;
  }

  protected void init()
  {
    final JLabel fieldsLabel = new JLabel();
    final FieldsTableModel fieldsTableModel = new FieldsTableModel( this);
    _table = new NiceTable( fieldsTableModel);
    ResourceUtils.resLabel( fieldsLabel, _table, RefactoringArb.getString( 340));
    
    final TableColumnModel    columnModel = _table.getColumnModel();
    // The include column holds only a checkbox, so its width is capped at 25 pixels.
    final TableColumn         column = columnModel.getColumn( FieldsTableModel.COL_INCLUDE);
    column.setMaxWidth( 25);

    // This must run after _table is created, because it moves the table's selection.
    setInitialSelection();

    updateOnChanges( _table);

    JPanel methodBox = new JPanel();
    methodBox.setLayout( new BoxLayout(methodBox, BoxLayout.Y_AXIS));
    methodBox.setBorder( BorderFactory.createTitledBorder (RefactoringArb.getString( 341)));
    ButtonGroup buttonGroup = new ButtonGroup();
    _methodPublic = createRadioButton( methodBox, buttonGroup, "Pu&blic");          
    _methodProtected = createRadioButton( methodBox, buttonGroup, "P&rotected");
    // This button gets no field of its own. The getters reach it as the case where none of the
    // three stored buttons is selected.
    createRadioButton( methodBox, buttonGroup, "Pac&kage Private");
    _methodPrivate = createRadioButton( methodBox, buttonGroup, "Pr&ivate");
    RadioKeyController.attach( buttonGroup);
    _methodPublic.setSelected( true);

    JPanel fieldBox = new JPanel();
    fieldBox.setLayout( new BoxLayout( fieldBox, BoxLayout.Y_AXIS));
    fieldBox.setBorder( BorderFactory.createTitledBorder( RefactoringArb.getString( 342)));
    ButtonGroup buttonGroup1 = new ButtonGroup();
 
    _fieldUnchanged = createRadioButton( fieldBox, buttonGroup1, RefactoringArb.getString( 343));
    _fieldProtected = createRadioButton( fieldBox, buttonGroup1, "Pr&otected");
    createRadioButton( fieldBox, buttonGroup1, "Pa&ckage Private");
    _fieldPrivate = createRadioButton( fieldBox, buttonGroup1, "Priva&te");
    RadioKeyController.attach( buttonGroup1);
    _fieldPrivate.setSelected( true);

    JPanel replaceBox = new JPanel();
    replaceBox.setLayout( new BoxLayout( replaceBox, BoxLayout.Y_AXIS));
    replaceBox.setBorder( BorderFactory.createTitledBorder (RefactoringArb.getString( 344)));
    ButtonGroup buttonGroup2 = new ButtonGroup();
    _replaceAll = createRadioButton( replaceBox, buttonGroup2, RefactoringArb.getString( 345));
    createRadioButton( replaceBox, buttonGroup2, RefactoringArb.getString( 346));
    _replaceExceptClass = createRadioButton( replaceBox, buttonGroup2, RefactoringArb.getString( 347));
    RadioKeyController.attach( buttonGroup2);
    _replaceAll.setSelected( true);

    _addTasks = new JCheckBox();   
    ResourceUtils.resButton( _addTasks, RefactoringArb.getString( 348));

    _preview = new JCheckBox();
    ResourceUtils.resButton( _preview, RefactoringArb.getString( 54));
    
    // Adjust preferred size of message so the default size is big enough. 
    final JLabel message = new JLabel();
    message.setPreferredSize( fieldsLabel.getPreferredSize());
    setMessageLabel( message);

    // Grid layout: row 0 holds the label; row 1 holds the table, which spans both columns and
    // takes all extra space; row 2 puts the method and field boxes side by side; rows 3 to 5 hold
    // the replace box, tasks and preview; the message sits at row 9, anchored to the bottom.
    Insets insets = new Insets(2, 2, 2, 2);
    this.add( fieldsLabel, 
              new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0,
                                      GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insets, 0, 0));
   this.add( new JScrollPane( _table),
             new GridBagConstraints( 0, 1, 2, 1, 1.0, 1.0,
                                     GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, insets, 0, 0));
    this.add( methodBox,
              new GridBagConstraints( 0, 2, 1, 1, 1.0, 0.0,
                                      GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
    this.add( fieldBox,
              new GridBagConstraints( 1, 2, 1, 1, 1.0, 0.0,
                                      GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
    this.add( replaceBox,
              new GridBagConstraints( 0, 3, 2, 1, 1.0, 0.0,
                                      GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
    this.add( _addTasks,
              new GridBagConstraints( 0, 4, 2, 1, 1.0, 0.0,
                                      GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insets, 0, 0));
    this.add( _preview,
              new GridBagConstraints( 0, 5, 2, 1, 1.0, 0.0,
                                      GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insets, 0, 0));
    this.add( message,
              new GridBagConstraints(0,  9, 2, 1, 1.0, 0.0,
                                     GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));

    CopyableInteger settings = getSettings();
    _addTasks.setSelected( settings.isBitSet( PREF_TASKS));

    // Preview-only is decided from the first field's source variable alone. With an empty array it
    // stays false.
    boolean previewOnly = false;
    if (_fields.length > 0) {
        if (Util.isPreviewOnly( _fields[0].getSourceFieldVariable())) {
            previewOnly = true;
        }
    }
    
    if (previewOnly) {
        // The box is forced on and disabled. Because it is disabled, updateSettings skips writing
        // PREF_PREVIEW, so the user's saved preview choice is kept.
        _preview.setSelected( true); 
        _preview.setEnabled( false);
    } else {
        _preview.setSelected( settings.isBitSet( PREF_PREVIEW));
    }
  }

  private void setInitialSelection()
  {
    // With no fields, the table selection is left untouched.
    if (_fields.length > 0)
    {
      // Select the first included member by default
      int bestSel = 0;
      for (int i = 0; i < _fields.length; i++)
      {
        EncapsulatedField field = _fields[i];
        if (field.isIncluded())
        {
          bestSel = i;
          break;
        }
      }
      // Selects column 0 of the chosen row without toggling or extending the current selection.
      _table.changeSelection( bestSel, 0, false, false);
    }
  }
  
  /**
   * Creates a radio button with a mnemonic label, adds it to the group and the panel, and returns
   * it. The panel order is the order of the calls.
   */
  private static JRadioButton createRadioButton( JPanel box, ButtonGroup buttonGroup, String label)
  {
    JRadioButton radioButton = new JRadioButton();
    ResourceUtils.resButton( radioButton, label);
    buttonGroup.add( radioButton);
    box.add( radioButton);
    return radioButton;
  }
  
  EncapsulatedField[] getFields()
  {
    return _fields;
  }
  
  @Override
  public void vetoableChange( PropertyChangeEvent evt) throws PropertyVetoException
  {
    // Acts only when the dialog's "closed" property becomes true. Any other property change passes
    // without a check.
    if ("closed".equals(evt.getPropertyName()) && Boolean.TRUE.equals( evt.getNewValue())) {
      // Validate the identifiers
      TableCellEditor cellEditor = _table.getCellEditor();
      if (cellEditor != null) {
        // Commits a name still being typed into a table cell, so the check below sees the edited
        // value.
        cellEditor.stopCellEditing();
      }

      // Stops at the first bad name in row order, checking a field's getter before its setter.
      // Example: if row 1 needs a getter named 1get, which starts with a digit, cell (1, 2) is
      // selected, a message naming it is shown, and the veto keeps the dialog open.
      for (int i = 0; i < _fields.length; i++)
      {
        EncapsulatedField field = _fields[i];
        if (field.isNeedsNewGetter()) {
          String newGetterName = field.getNewGetterName();
          if (!NamingUtil.isJavaIdentifier( newGetterName))
          {
            _table.changeSelection( i, 2, false, false);
            String message = MessageFormat.format( RefactoringArb.getString( 349), newGetterName);
            JOptionPane.showMessageDialog( this, message);
            throw new PropertyVetoException( "", evt);
          }
        }
        
        if (field.isNeedsNewSetter()) {
          String newSetterName = field.getNewSetterName();
          if (!NamingUtil.isJavaIdentifier( newSetterName))
          {
            _table.changeSelection( i, 3, false, false);
            String message = MessageFormat.format( RefactoringArb.getString( 349), newSetterName);
            JOptionPane.showMessageDialog( this, message);
            throw new PropertyVetoException( "", evt);
          }
      	}
      }
    }
  }
    
  public int getMethodAccessibility()
  {
    // Checks public, protected and private in that order and returns a code for the first one
    // selected. Package private, the only other button, yields 0.
    return _methodPublic.isSelected() ? 1
      : _methodProtected.isSelected() ? 4
      : _methodPrivate.isSelected() ? 2
      : 0;
  }
  
  public int getFieldAccessibility()
  {
    // Checks unchanged, protected and private in that order. Package private, the only button
    // without a field, yields 0.
    return _fieldUnchanged.isSelected() ? 1
      : _fieldProtected.isSelected() ? 4
      : _fieldPrivate.isSelected() ? 2
      : 0;
  }
  
  /**
   * The middle replace option has no field of its own, so it is the fall-through and yields
   * REPLACE_OTHER_CLASSES_FLAG.
   */
  public int getReplaceType()
  {
    // Replace-all sets all three flags. The except-class option sets every flag except
    // REPLACE_CLASS_FLAG.
    return _replaceAll.isSelected() ? EncapsulateController.REPLACE_CLASS_FLAG
                                      | EncapsulateController.REPLACE_SUB_CLASSES_FLAG
                                      | EncapsulateController.REPLACE_OTHER_CLASSES_FLAG
      : _replaceExceptClass.isSelected() ? EncapsulateController.REPLACE_SUB_CLASSES_FLAG
                                           | EncapsulateController.REPLACE_OTHER_CLASSES_FLAG
      : EncapsulateController.REPLACE_OTHER_CLASSES_FLAG;
  }
  
  public boolean isAddTasksChecked()
  {
    // Read by updateSettings to store PREF_TASKS.
    return _addTasks.isSelected();
  }

  public boolean hasPreview()
  {
      // Always true in preview-only mode, since init forces the box on and disables it.
      return _preview.isSelected();
  }
}
