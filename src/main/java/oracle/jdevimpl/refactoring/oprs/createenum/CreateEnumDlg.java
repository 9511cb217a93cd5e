/*
 * Collects the package and simple name for a new enumeration and picks which constants move into
 * it. The field tree lists each static final field of the starting field's owning class whose
 * resolved type equals that field's type, as a checkbox node, with the starting field checked.
 * updateOKButton requires a valid class name and at least one checked field. The preview choice is
 * stored as a preference bit in updateSettings and read back in init. The controller reads
 * getFqEnumName, getSelectedFields and hasPreview after runDialog.
 */
package oracle.jdevimpl.refactoring.oprs.createenum;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import oracle.ide.Context;
import oracle.ide.controls.tree.CustomJTree;
import oracle.ide.controls.tree.JMutableTreeNode;
import oracle.ide.controls.tree.JTreeCellData;
import oracle.ide.util.ResourceUtils;
import oracle.ide.util.TriStateBoolean;
import oracle.javatools.icons.OracleIcons;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaField;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.jdeveloper.controls.classpick.ClassPickerFactory;
import oracle.jdeveloper.dialogs.ClassPackageBrowserV2;
import oracle.jdeveloper.refactoring.dialogs.BaseDialog;
import oracle.jdeveloper.refactoring.dialogs.CopyableInteger;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.util.NameValidation;

/**
 * Dialog for specifying the name of a new enumeration, where it will be created
 * and the members to be extracted to it.
 */
public class CreateEnumDlg extends BaseDialog implements ActionListener
{
    /**
     * Key under which the base dialog keeps this dialog's preference integer, which includes the
     * PREF_PREVIEW bit.
     */
    public final static String PREFERENCE_KEY = "CREATE_ENUM_DEFAULTS";

    private JTextField _pkgField;
    private JTextField _clsField;
    private JButton _browsePkg;
    private CustomJTree _customJTree;
    /**
     * Hidden root of the field tree; its direct children are the only nodes, and getSelectedFields
     * walks them.
     */
    private JMutableTreeNode _root;
    /**
     * The field the action was started on; it sets the owning class to scan, the default package
     * and the type a field must have to be listed.
     */
    private JavaField _javaField;
    private JCheckBox _preview;

    /**
     * Bit within the stored preference integer that records the preview checkbox.
     */
    private static final int PREF_PREVIEW = 0x01;

    public CreateEnumDlg(Context cxt, 
                         JavaField javaField)
    {
        super(PREFERENCE_KEY, cxt);
        _javaField = javaField;

        init();
    }

    protected String getTitle()
    {
        return CreateEnumController.OPERATION_TITLE;
    }

    protected int getDefaultPreferences()
    {
        return 0;
    }

    /**
     * Maintains to make sure the OK button is enabled as needed.
     */
    protected void updateOKButton()
    {
        if (isInitialized())
        {
            // Checks the package and class name through NameValidation for the current project,
            // then adds a rule of its own: a valid name with no checked field still keeps OK
            // disabled.
            String packageName = _pkgField.getText();
            String className = _clsField.getText();

            NameValidation nameValidation = 
                NameValidation.validateClassName(getContext().getProject(), packageName, className, true);

            String message = nameValidation.getMessage();
            boolean isValid = nameValidation.isValid();

            if (isValid && getSelectedFields().length == 0)
            {
                // Clearing the message means no error text appears; only the disabled OK button
                // shows that a field must be checked.
                message = null;
                isValid = false;
            }

            setMessage(message, isValid);
            setOKButtonEnabled(isValid);
        }
    }

    protected void updateSettings(CopyableInteger ci)
    {
        // init reads this same bit back when the source allows more than preview.
        ci.setBit(PREF_PREVIEW, _preview.isSelected());
    }

    protected JComponent getDefaultFocusedComponent()
    {
        return _clsField;
    }

    protected String getHelpTopicID()
    {
        return "f1_xxx";
    }
    
    /**
     * Lays out all of the UI components and initialises them.
     */
    private void init()
    {
        JLabel pkgLabel = new JLabel();
    
        _pkgField = new JTextField();
        ResourceUtils.resLabel(pkgLabel, _pkgField, 
                               RefactoringArb.getString(352));
        updateOnChanges(_pkgField);
        ClassPickerFactory.attach(_pkgField, getContext(), 0);
        
        _browsePkg = new JButton("...");
        // The dialog is the listener itself, and actionPerformed sends every event to the package
        // browser, so this button should stay the only source it listens to.
        _browsePkg.addActionListener(this);
    
        JLabel clsLabel = new JLabel();
    
        _clsField = new JTextField();
        ResourceUtils.resLabel(clsLabel, _clsField, 
                               RefactoringArb.getString(353));
        updateOnChanges(_clsField);

        // createRoot reads _javaField, which the constructor sets before calling init.
        _root = createRoot();
        _customJTree = new CustomJTree(_root);
        // With the root hidden and no root handles, the fields appear as a flat list of
        // checkboxes.
        _customJTree.setRootVisible(false);
        _customJTree.setShowsRootHandles(false);
        _customJTree.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));
        // Passes the tree to the base dialog's updateOnTreeCellChecked; updateOKButton's result
        // depends on which nodes are checked.
        updateOnTreeCellChecked(_customJTree);

        JScrollPane scrollPane = new JScrollPane(_customJTree);

        _preview = new JCheckBox();
        ResourceUtils.resButton(_preview, RefactoringArb.getString(54));
        

        JLabel message = new JLabel();
        // Fixed 400-pixel width and one text line's height keep the status label's size stable
        // whatever message it shows.
        message.setPreferredSize(new Dimension(400, _pkgField.getPreferredSize().height));
        setMessageLabel(message);
    
        Insets ltInsets = new Insets(2, 2, 2, 2);
    
        // Add the package
        add(pkgLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                             GridBagConstraints.WEST,
                                             GridBagConstraints.NONE, ltInsets, 0,
                                             0));
        add(_pkgField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.HORIZONTAL, ltInsets,
                                              0, 0));
        add(_browsePkg, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE, ltInsets, 0,
                                               0));

        // Add the name
        
        add(clsLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE, ltInsets, 0,
                                              0));
        add(_clsField, new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0,
                                                      GridBagConstraints.WEST,
                                                      GridBagConstraints.HORIZONTAL, ltInsets, 0,
                                                      0));

        // Add the scroll pane containing the field tree
        add(scrollPane, new GridBagConstraints(0, 2, 3, 1, 1.0, 1.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.BOTH, 
                                               ltInsets,
                                               0, 0));

        add(_preview,
            new GridBagConstraints(0, 3, 3, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                   GridBagConstraints.NONE, ltInsets, 0, 0));

        // Add the status label

        add(message, new GridBagConstraints(0, 4, 3, 1, 1.0, 0.0,
                                            GridBagConstraints.WEST,
                                            GridBagConstraints.HORIZONTAL, ltInsets,
                                            0, 0));

        JavaClass owningClass = _javaField.getOwningClass();
        String packageName = owningClass.getPackageName();
        // The default package is the package of the class that owns the starting field.
        _pkgField.setText(packageName);

        // When Util.isPreviewOnly is true for the field's source, preview is forced on and locked;
        // otherwise the stored PREF_PREVIEW bit decides.
        if (Util.isPreviewOnly(_javaField.getSourceElement()))
        {
            _preview.setSelected(true);
            _preview.setEnabled(false);
        }
        else
            _preview.setSelected(getSettings().isBitSet(PREF_PREVIEW));
    }

    /**
     * Creates a tree structure displaying the static final fields in the owner class. 
     * @return The root tree node
     */
    private JMutableTreeNode createRoot()
    {
        JMutableTreeNode root = new JMutableTreeNode("root");
        JavaClass owningClass = _javaField.getOwningClass();
        JavaType sourceFieldType = _javaField.getResolvedType();
        Collection declaredFields = owningClass.getDeclaredFields();
        Icon icon = OracleIcons.getIcon("field.png");        
                
        for (Iterator i = declaredFields.iterator();i.hasNext();) {
            JavaField javaField = (JavaField)i.next();

            // Fields that are not both static and final are skipped; the starting field passes
            // when it comes through the controller, which enables the action only for static final
            // fields.
            if (!javaField.isStatic() || ! javaField.isFinal())
                continue;
            
            JavaType resolvedType = javaField.getResolvedType();

            // Only fields whose type equals the starting field's type are listed, so for an int
            // constant any String constants in the same class are left out.
            if (!sourceFieldType.equals(resolvedType))
                continue;

            String fieldName = javaField.getName();
            String typeName = resolvedType.getName();
            // For example, an int field RED gives the label "RED:int".
            String text = fieldName + ":" + typeName;
            JTreeCellData treeCellData = new JTreeCellData(icon, text, true);
            treeCellData.setUserObject(javaField);
            // Only the field the action started from is checked at first; the user can check
            // others.
            treeCellData.setCheckBoxState(_javaField.equals(javaField));

            JMutableTreeNode javaFieldNode = new JMutableTreeNode(treeCellData);
            root.add(javaFieldNode);
        }
        
        return root;
    }

    /**
     * Needed to support ActionListener. This is really a method call back handler.
     * @param e event
     */
    public void actionPerformed(ActionEvent e)
    {
        // The browse button is the only component this listener is added to, so every event here
        // comes from it.
        whenBrowsePackage();
    }    

    /**
     * Action implementation for package browser button.
     */
    private void whenBrowsePackage()
    {
        // 2: browse packages only
        String[] newType = ClassPackageBrowserV2.browseClassOrPackage(this,getContext().getProject(), 
                                                 2, false,
                                                 null, _pkgField.getText());
        
        // A null result, or any count other than one, leaves the package field unchanged.
        if (newType != null && newType.length == 1)
            _pkgField.setText(newType[0]);
    }

    /**
     * @return the fully qualified name of the new enumeration 
     */
    public String getFqEnumName()
    {
        String pkgText = _pkgField.getText();
        String clsText = _clsField.getText();
        // Joins the current text of both fields through Util.getFqClassName, so the result follows
        // any edits made up to this call.
        return Util.getFqClassName(pkgText, clsText);
    }

    /**
     * @return an array of JavaFields checked within the tree control.
     */
    public JavaField[] getSelectedFields()
    {
        ArrayList javaFields = new ArrayList();

        // Each child's model is the JTreeCellData made in createRoot, and its user object is the
        // JavaField. Children keep the order in which getDeclaredFields returned the fields.
        int childCount = _root.getChildCount();
        for (int i=0;i<childCount;i++) {
            JMutableTreeNode child = (JMutableTreeNode)_root.getChildAt(i);
            JTreeCellData treeCellData = (JTreeCellData)child.getModel();
            TriStateBoolean checkBoxState = treeCellData.getCheckBoxState();
            // Only nodes whose checkbox state is true are collected.
            if (checkBoxState.isTrue()) {
                JavaField javaField = (JavaField)treeCellData.getUserObject();
                javaFields.add(javaField);
            }
        }

        return (JavaField[])javaFields.toArray(new JavaField[javaFields.size()]);
    }

    /**
     * Returns the status of the preview checkbox.
     * @return true or false based on whether the checkbox is selected
     */
    public boolean hasPreview()
    {
        return _preview.isSelected();
    }
}
