/*
 * Builds and validates the choice of a target for moving an instance method onto a field, method
 * result, parameter or local variable of another type. The candidates passed in are grouped in a
 * tree under their erased class, and the first candidate is selected by default. Each validation
 * pass re-collects references through MoveInstanceMemberController.getReferences, but only when
 * the selected path has changed. The result is cached in _needsParam, which decides whether the
 * extra-parameter name field is enabled. It also decides whether the owning class is counted when
 * checking the target type for a method that already has the same signature. The controller reads
 * the outcome through getSelectedData, getMethodName, getParamName and isUseDelegate.
 */
package oracle.jdevimpl.refactoring.oprs.movemember.moveinstancemember;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import oracle.ide.Context;
import oracle.ide.controls.RadioKeyController;
import oracle.ide.util.IdeUtil;
import oracle.ide.util.ResourceUtils;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaField;
import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFormalParameter;
import oracle.javatools.parser.java.v2.model.SourceLocalVariable;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceVariable;
import oracle.jdeveloper.java.util.NamingUtil;
import oracle.jdeveloper.refactoring.dialogs.BaseDialog;
import oracle.jdeveloper.refactoring.dialogs.CopyableInteger;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.util.JotTreeCellRenderer;
import oracle.jdevimpl.refactoring.util.NameValidation;

public class MoveInstanceMemberDialog extends BaseDialog {
    private static final String PREFERENCE_KEY = "MOVE_MEMBER_PREFS";

    // UI Widgets
    private JTextField _paramName;
    private JRadioButton _radioUseDelegate;
    private JTree _targets;
    private JTextField _methodName;
    
    private SourceMethod _sourceMethod;    
    private DefaultMutableTreeNode _root;    
    /**
     * Path for which references were last collected; it starts null, so the first leaf selection
     * always triggers a collection.
     */
    private TreePath _lastSelectedPath;
    /**
     * Set from the reference visitor, it enables the parameter-name field and makes the owning
     * class part of the compared signature.
     */
    private boolean _needsParam;

    /**
     * Every element of dataSources must be a JavaHasType, because init casts each one. The source
     * method is stored before init runs because init reads its name.
     */
    public MoveInstanceMemberDialog(Context ctx, List dataSources,
        String paramName, SourceMethod srcMethod) {
        super(PREFERENCE_KEY, ctx);
        _sourceMethod = srcMethod;
        init(dataSources, paramName);
    }

    private void init(List dataSources, String defaultParamName) {        
        _root = new DefaultMutableTreeNode("root");
        DefaultMutableTreeNode firstTreeNode = null;
        
        // Each candidate becomes one leaf. The first leaf is remembered for the default selection;
        // an empty list leaves the tree with nothing selected.
        for (int i = 0; i < dataSources.size(); i++) {
            JavaHasType javaHasType = (JavaHasType) dataSources.get(i);
            DefaultMutableTreeNode idx = addNode( javaHasType );
            if (firstTreeNode == null) {
                firstTreeNode = idx;
            }
        }                       
        
        // Tree label
        JLabel lblTree = new JLabel();    
        _targets = new JTree( _root );        
        _targets.setCellRenderer( new JotTreeCellRenderer() );
        // Hiding the root puts class nodes at the top level, so a selectable leaf sits at path
        // depth three: root, class, candidate.
        _targets.setRootVisible(false);
        IdeUtil.expandAllTreeRows(_targets);
        ResourceUtils.resLabel(lblTree, _targets, 
                                       RefactoringArb.getString( 225 ));                
        JScrollPane spTree = new JScrollPane(_targets);        
        updateOnSelectionChange( _targets );
        
        // Method Name
        JLabel lblNewMethodName = new JLabel();
        _methodName = new JTextField(30);
        ResourceUtils.resLabel( lblNewMethodName, _methodName,
                    RefactoringArb.getString(226));
        updateOnChanges( _methodName );
        
        // Parameter Name
        JLabel lblParamName = new JLabel();
        _paramName = new JTextField();
        ResourceUtils.resLabel( lblParamName, _paramName,
                        RefactoringArb
                                .getString(227));
        updateOnChanges( _paramName );
        
        // Use Delegate Radio Button
        _radioUseDelegate = new JRadioButton();
        ResourceUtils.resButton( _radioUseDelegate, 
             RefactoringArb.getString(228)); 
        
        // Replace Radio Button
        JRadioButton radioReplace = new JRadioButton();
        ResourceUtils.resButton(radioReplace, 
                 RefactoringArb.getString(229));
        ButtonGroup rbGroup = new ButtonGroup();
        rbGroup.add( _radioUseDelegate );
        rbGroup.add( radioReplace );
        RadioKeyController.attach( rbGroup );
        
        // Replace Box 
        Box delBox = Box.createVerticalBox();
        delBox.setBorder(BorderFactory.createTitledBorder(
            RefactoringArb.getString(230)));
        delBox.add( _radioUseDelegate );
        delBox.add( radioReplace );
        
        // Error Message
        JLabel lblMessage = new JLabel();
        lblMessage.setPreferredSize( lblParamName.getPreferredSize() );
        setMessageLabel(lblMessage);
        
        // Layout
        Insets insets = new Insets( 2, 2, 2, 2 );
        add(lblTree,   new GridBagConstraints( 0, 0, 2, 1, 0.0f, 0.0f, 
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insets, 0, 0 ) );
        add(spTree,    new GridBagConstraints( 0, 1, 2, 1, 1.0f, 1.0f, 
            GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, insets, 0, 0 ) );
        add(lblNewMethodName,  new GridBagConstraints( 0, 2, 1, 1, 0.0f, 0.0f, 
            GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0 ) );                                                        
        add( _methodName,      new GridBagConstraints( 1, 2, 1, 1, 1.0f, 0.0f, 
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0 ) );
        
        add(lblParamName, new GridBagConstraints( 0, 3, 1, 1, 0.0f, 0.0f, 
            GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0 ) );        
        add( _paramName , new GridBagConstraints( 1, 3, 1, 1, 1.0f, 0.0f, 
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0 ) );
           
        add(delBox,        new GridBagConstraints( 0, 4, 2, 1, 1.0f, 0.0f, 
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0 ) );        
        // Row 9 leaves rows 5 to 8 empty, so the message label is placed below every other row.
        add(lblMessage,    new GridBagConstraints( 0, 9, 2, 1, 1.0f, 0.0f,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0 ) );
        
        // A leaf is selected by default so validation starts from a usable target. With no
        // candidates, no path is selected and updateOKButton keeps OK disabled.
        if (firstTreeNode != null) {
            TreeNode[] nodes = firstTreeNode.getPath();
            TreePath defaultSelPath = new TreePath( nodes );            
            _targets.setSelectionPath( defaultSelPath );                        
        }

        // The defaults are a new name equal to the source method's name and the delegate option,
        // with the parameter name supplied by the caller.
        _methodName.setText(_sourceMethod.getName());
        _paramName.setText( defaultParamName );
        _radioUseDelegate.setSelected( true );
    }
    
    /**
     * Finds or creates the child of the root whose user object equals the erased class, then
     * appends a new leaf for hasType under it. For example, a field of type List<String> and a
     * parameter of type List<Integer> both land under one List node. The search is a linear scan
     * over the root's children, and adding the same candidate twice produces two leaves.
     */
    private DefaultMutableTreeNode addNode( JavaHasType hasType ) {     
        JavaType jType = hasType.getResolvedType();
        JavaClass jClass = jType.getTypeErasure();
        DefaultMutableTreeNode match = null;

        Enumeration enumer = _root.children();
        while (match == null && enumer.hasMoreElements()) {
            DefaultMutableTreeNode idx = (DefaultMutableTreeNode) enumer.nextElement();
            if (jClass.equals( idx.getUserObject() )) {
                match = idx;
            }
        }

        if (match == null) {
            match = new DefaultMutableTreeNode(jClass);
            _root.add(match);
        }

        // Add the matching expression
        DefaultMutableTreeNode ret = new DefaultMutableTreeNode(hasType);
        match.add(ret);
        return ret;              
    }

    protected JComponent getDefaultFocusedComponent() {
        return _targets;
    }

    protected int getDefaultPreferences() {
        return 0;
    }

    protected void updateSettings(CopyableInteger newSettings) {
    }

    protected String getHelpTopicID() {
        return "f1_jrf_dchangemethodreplace_html";
    }

    protected String getTitle() {
        return RefactoringArb.getString(231);
    }    

    /**
     * Checks run in a fixed order: the parameter name (only while its field is enabled), then the
     * selection, then the method name rules, then a signature clash on the target type. Nothing is
     * checked before the dialog reports itself initialized.
     */
    protected void updateOKButton() {
        if (!isInitialized())
            return;
        
        boolean status = true;
        String errMsg = null;
        boolean valid = false;

        // A disabled parameter field means no extra parameter is needed, so its text is not
        // checked.
        if (_paramName.isEnabled()) {
            String s = _paramName.getText();
            if (s.length() != 0 && NamingUtil.isJavaIdentifier(s))
                valid = true;
        } else {
            valid = true;
        }

        if (!valid) {
            errMsg =
                    RefactoringArb
                            .getString(232);
            status = false;
            
        } else {
            TreePath currentPath = _targets.getSelectionPath();
            // A path of count two or less is nothing selected or a class node. OK is disabled
            // without a message because this is not an error, only an incomplete choice.
            if (currentPath == null || currentPath.getPathCount() <= 2) {
                errMsg = null;
                status = false;
            } else {
                // Collect the references again only if the selected path
                // differs.
                MoveInstanceDataSource dstSrc = getSelectedData();
                // Collecting references walks the source method, so it is repeated only for a new
                // path. The parameter field's enabled state follows the result.
                if (!currentPath.equals(_lastSelectedPath)) {
                    _lastSelectedPath = currentPath;
                    MoveInstanceMemberController.SrcMethodVisitor visitor =
                            MoveInstanceMemberController.getReferences(dstSrc, _sourceMethod);

                    _needsParam = visitor.needsAdditionalParam();
                    _paramName.setEnabled(_needsParam);
                }

                // Validate the target method name.
                NameValidation nv =
                        NameValidation.validateMethodName(getMethodName(),
                                false);

                errMsg = nv.getMessage();
                status = nv.isValid();

                // The clash check runs only when name validation produced no message.
                if (errMsg == null) {
                    // Check for existence of destination method
                    JavaType rhsType = dstSrc.getJavaType();
                    String methodName2 = getMethodName();
                    Collection methods = rhsType.getMethods(methodName2);

                    if (!methods.isEmpty()) {

                        // The parameter types the moved method would have are rebuilt here. When
                        // the target is a parameter or local variable, its entry is removed
                        // because it becomes the receiver. When needed, the owning class is
                        // appended for the passed-in "this". Example: m(A a, int n) moved onto a
                        // with _needsParam gives [A, int], then [int], then [int, Owner].
                        ArrayList compareTypes =
                                new ArrayList(Arrays.asList(_sourceMethod
                                        .getParameterTypes()));

                        Object obj = getSelectedUserObject();
                        if (obj instanceof SourceLocalVariable ||
                           obj instanceof SourceFormalParameter) {
                            SourceVariable param = (SourceVariable) obj;
                            SourceElement parent = param.getParent();
                            // The position is the variable's index among its parent's children,
                            // the same index MoveInstanceParamSource uses for the argument it
                            // moves.
                            int paramPos =
                                    parent.getChildren().indexOf(param);
                            compareTypes.remove(paramPos);
                        }
                        if (_needsParam) {
                            JavaClass owningClass =
                                    _sourceMethod.getOwningClass();
                            compareTypes.add(owningClass);
                        }
                        JavaType[] compareParams =
                                (JavaType[]) compareTypes.toArray(new JavaType[compareTypes
                                        .size()]);
                        // An exact match for name and parameter types means the target type
                        // already declares that method, so OK is disabled and the type is named in
                        // the message.
                        JavaMethod jMethod =
                                rhsType.getMethod(methodName2, compareParams);

                        if (jMethod != null) {
                            status = false;
                            errMsg =
                                    MessageFormat.format(RefactoringArb
                                            .getString(233),
                                            new Object[] { rhsType.getName() });
                        }
                    }
                }
            }
        }

        setMessage(errMsg, status);
        setOKButtonEnabled(status);
    }

    public String getMethodName() {
        return _methodName.getText();
    }

    public String getParamName() {
        return _paramName.getText();
    }

    /**
     * The user object of the selected node is mapped to the data source class that matches it: a
     * method result, a parameter or local variable, or a field. For any other object, such as a
     * class node, the method returns null.
     */
    public MoveInstanceDataSource getSelectedData() {        
        MoveInstanceDataSource ret = null;
        Object obj = getSelectedUserObject();                        
        if (obj instanceof JavaMethod) {
            JavaMethod jMethod = (JavaMethod) obj;                  
            ret = new MoveInstanceMethodSource(jMethod);                            
        } else if (obj instanceof SourceLocalVariable || obj instanceof SourceFormalParameter) {
            SourceVariable var = (SourceVariable) obj;
            ret = new MoveInstanceParamSource(var);        
        } else if( obj instanceof JavaField ) {
            JavaField field = (JavaField ) obj;
            ret = new MoveInstanceFieldSource( field );                       
        }        
        return ret;
    }
    
    /**
     * A selection must exist before this is called, because the path is read without a null check.
     * updateOKButton ensures this by checking the path count first.
     */
    private Object getSelectedUserObject() {
        TreePath treePath = _targets.getSelectionPath();
        DefaultMutableTreeNode treeNode =
                (DefaultMutableTreeNode) treePath.getLastPathComponent();
        return treeNode.getUserObject();
    }

    /**
     * The delegate option is selected by default in init; the other choice in the group is the
     * replace option.
     */
    public boolean isUseDelegate() {
          return _radioUseDelegate.isSelected();    
    }
}
