/*
 * Collects a type and a name for a field to be created from a method parameter. The type combo
 * lists the parameter's resolved type and then its hierarchy. Changing the type refills the
 * editable name combo with constant-style or field-style suggestions from VariableNaming,
 * depending on the constant flag. Edits in the name editor are checked by NameValidation, which
 * sets the message and the OK button. The same edits set a flag so that later type changes keep
 * the typed name. getFieldName and getFieldType return the user's choices.
 */
package oracle.jdevimpl.refactoring.oprs.introduce;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.ComboBoxEditor;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import oracle.ide.Context;
import oracle.ide.controls.DefaultListComboBoxModel;
import oracle.ide.util.ResourceUtils;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceFormalParameter;
import oracle.jdeveloper.java.util.VariableNaming;
import oracle.jdeveloper.refactoring.dialogs.BaseDialog;
import oracle.jdeveloper.refactoring.dialogs.CopyableInteger;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.util.NameValidation;

/**
 * Dialog used by refactoring Introduce Field from Param
 *   This dialog is used to get a name and type for the new field.
 */

public class IntroduceFieldFromParamDialog extends BaseDialog
{
  private static final String PREFERENCE_KEY = "INTRO_FIELD_FROM_PARAM_PREF";

  private  SourceFormalParameter        _parameter;

  private boolean _constant = false;

  /**
   * used to choose the type
   */
  private JComboBox _typeCombo;
  /**
   * used to choose the name
   */
  private JComboBox _nameComponent;
  private DefaultListComboBoxModel _nameModel;
  /**
   * Set by every document event in the name editor; when true, fillSuggestedNames keeps the editor
   * text rather than replacing it with the first suggestion.
   */
  private boolean _userChangedName;
 
  public IntroduceFieldFromParamDialog(Context context, 
                                       SourceFormalParameter parameter,
                                       boolean isConstant)
  {
    super(PREFERENCE_KEY, context);
    _parameter=parameter;
    _constant = isConstant;
    
    // Must run after _parameter and _constant are set, because buildTypeModel and
    // fillSuggestedNames read both.
    init();
  }


  protected String getTitle()
  {
    return RefactoringArb.getString(64);    
  }

  protected int getDefaultPreferences()
  {
    return 0;
  }

  private void init()
  {
    JLabel typeLabel=new JLabel();
    _typeCombo = new JComboBox(buildTypeModel());
    ResourceUtils.resLabel(typeLabel, _typeCombo,RefactoringArb.getString(66));
    _typeCombo.addItemListener(new ItemListener()
      { public void itemStateChanged(ItemEvent e)
        {
          fillSuggestedNames();
        }
      }); 
    // make the top element to be selected
    _typeCombo.setSelectedIndex(0);
    
    JLabel nameLabel=new JLabel();
    _nameModel = new DefaultListComboBoxModel();
    _nameComponent = new JComboBox(_nameModel);    
    _nameComponent.setEditable(true);
    ResourceUtils.resLabel(nameLabel, _nameComponent,RefactoringArb.getString(67));
    ComboBoxEditor editor=_nameComponent.getEditor();
    // The cast assumes the combo's default editor, whose component is a JTextField; listening on
    // its document catches each keystroke, not only committed edits.
    final JTextField nameTextField=(JTextField)editor.getEditorComponent();
    Document document=nameTextField.getDocument();
    document.addDocumentListener(new DocumentListener()
      {
        public void insertUpdate(DocumentEvent e)
        {
          updateOKButton();
          // Programmatic setItem calls also reach these handlers, which is why fillSuggestedNames
          // restores this flag afterwards.
          _userChangedName = true;
        }

        public void removeUpdate(DocumentEvent e)
        {
          updateOKButton();
          _userChangedName = true;
        }

        public void changedUpdate(DocumentEvent e)
        {
          updateOKButton();
          _userChangedName = true;
        }
      });
    JLabel message=new JLabel();
    // set the message label preferred height to be the same as
    // another label so that the dialog does not get shifted
    // on setting/clearing error messages
    message.setPreferredSize(typeLabel.getPreferredSize());
    setMessageLabel(message);
    // ---- Layout ----
    Insets insets=new Insets(2,2,2,2);
    // label
    add(typeLabel,new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,insets,0,0));
    // component
    add(_typeCombo,new GridBagConstraints(1,0,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,insets,0,0));
    // label
    add(nameLabel,new GridBagConstraints(0,1,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,insets,0,0));
    // component
    add(_nameComponent,new GridBagConstraints(1,1,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,insets,0,0));
    // message
    add(message,new GridBagConstraints(0,9,2,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,insets,0,0));
    // With no user edits yet, this puts the first suggestion for the initially selected type into
    // the editor.
    fillSuggestedNames();        
  }

  private void fillSuggestedNames()
  {
    String typeName =(String)_typeCombo.getSelectedItem();
    List names = _constant?VariableNaming.suggestConstantNames(_parameter, typeName):
                           VariableNaming.suggestFieldNames(_parameter, typeName);
    // An empty suggestion list leaves the editor text empty, and updateOKButton then validates
    // that empty name.
    String preferredName = names.isEmpty()?"":names.get(0).toString();
    // The flag is copied before editor.setItem, because that call fires the document listener,
    // which would set the field to true.
    boolean userChangedName = _userChangedName;
    ComboBoxEditor editor=_nameComponent.getEditor();
    Object currentName = editor.getItem();

    _nameModel.removeAllElements();
    
    for(int i=0;i<names.size();i++)
    {
      Object name=names.get(i);
      _nameModel.addElement(name);
    }
    // For example, if the user typed "count" and then picked another type, the list is refreshed
    // but the editor still shows "count".
    Object newName = userChangedName?currentName:preferredName;
    editor.setItem(newName);
    // setting the item fires the document listener, so restore the previous flag
    _userChangedName = userChangedName;
  }

  /**
   * Index 0 is the parameter's own qualified type name, followed by each hierarchy entry in
   * iteration order; an unresolved type leaves only java.lang.Object.
   */
  private ComboBoxModel buildTypeModel()
  {
    DefaultComboBoxModel ret = new DefaultComboBoxModel();
    JavaType resolvedType = _parameter.getResolvedType();
    if (resolvedType != null)
    {
        ret.addElement(resolvedType.getQualifiedName());
        Collection hierarchy = resolvedType.getHierarchy();
        Iterator iterator = hierarchy.iterator();
        while (iterator.hasNext())
        {
          JavaType javaClass = (JavaType)iterator.next();
          String qualifiedName = javaClass.getQualifiedName();
          ret.addElement(qualifiedName);
        }        
    }
    if (ret.getSize() == 0)
    {
      // in some cases we might not be able to infere the type
      ret.addElement("java.lang.Object"); //NOT18N
    }
    return ret;
  }

  /**
   * Gets the component to focus when dialog is displayed.
   * The name combo is returned.
   * 
   */
  protected JComponent getDefaultFocusedComponent()
  {
    return _nameComponent;
  }

  protected void updateSettings(CopyableInteger settings)
  {
  }

  /**
   * Does nothing until BaseDialog reports the dialog as initialized, because document events
   * already fire from setItem while init is still building the dialog.
   */
  protected void updateOKButton()
  {
    if (isInitialized())
    {
      String fieldName = getFieldName();
      // The constant flag and the parameter go to the validator along with the name, so the same
      // text can pass for a field but fail for a constant, or the reverse.
      NameValidation nameValidation = NameValidation.validateFieldName(fieldName, _constant, _parameter);
      setMessage(nameValidation.getMessage(), nameValidation.isValid());
      setOKButtonEnabled(nameValidation.isValid());
    }
  }

  /**
   * Overrides BaseDialog.getHelpTopicID.
   */
  protected String getHelpTopicID()
  {
    // The help topic follows the same constant flag that picks the naming style.
    return _constant?"f1_jrf_dintroduceconst_html":"f1_jrf_dintroducefield_html";
  }

  public String getFieldName()
  {
    ComboBoxEditor editor=_nameComponent.getEditor();
    Object item = editor.getItem();
    // Reads the editor's current item, so typed text that was never selected in the list is still
    // returned.
    return item.toString();
  }

  public String getFieldType()
  {
    // Returns the qualified name of the selected type, taken from the model built by
    // buildTypeModel.
    return _typeCombo.getSelectedItem().toString();
  }
}
