package oracle.jdevimpl.refactoring.oprs.movemember.pullup;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import oracle.ide.Context;
import oracle.ide.util.GraphicsUtils;
import oracle.ide.util.MultiMap;
import oracle.ide.util.ResourceUtils;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFieldVariable;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.oprs.movemember.MoveMemberEntry;
import oracle.jdevimpl.refactoring.oprs.movemember.MoveMemberTableModel;
import oracle.jdevimpl.refactoring.oprs.movemember.MoveUpDownDialog;
import oracle.jdevimpl.refactoring.util.JotListCellRenderer;

/**
   Represents the 'Pull Up Members to Superclass' dialog.
*/


public class PullUpDialog extends MoveUpDownDialog implements ActionListener
{
    public static final String PREFERENCE_KEY = "PULL_UP_PREF_KEY";

    private DefaultComboBoxModel _targetModel;
    private JComboBox _targetComboBox;
    /**
     * Set only by canClose. It stays false until the user tries to close the dialog.
     */
    private boolean useSuperMembers;
    
    public PullUpDialog(Context context, SourceClass sourceClass)
    {
        super(PREFERENCE_KEY, context, sourceClass);
    }


    /**
       Initializes this dialog.

       @return true if initialized.
    */

    public boolean init()
    {
        // set this dialog up.

        boolean ret = false;

        // When no target exists, buildTargetModel reports the error and nothing is built. init
        // then returns false and the controller never runs the dialog.
        if (buildTargetModel())
        {
            JComponent targetComponent = null;
            setPreferredSize(new Dimension(420, 240));
            // Must come after buildTargetModel, because the combo box wraps _targetModel and would
            // otherwise get a null model.
            targetComponent = createTargetComponent();

            // place components in this dialog.

            JLabel targetLabel = new JLabel();
            JComponent focusableComponent = 
                GraphicsUtils.getFocusableComponentOrChild(targetComponent,
                                                                 true);   

            ResourceUtils.resLabel(targetLabel, focusableComponent,
                                   RefactoringArb.getString(120));
            // actionPerformed dereferences _members, so no selection change on the combo box may
            // fire before this assignment.
            _members = createTable();
            JScrollPane scrollPane = new JScrollPane(_members);
            scrollPane.getViewport().setBackground(_members.getBackground());
            JLabel membersLabel = new JLabel();
            ResourceUtils.resLabel(membersLabel, _members,
                                   RefactoringArb.getString(89));
            Insets insets = new Insets(2, 2, 2, 2);

            add(targetLabel, new GridBagConstraints(0,0,2,1,
                                                      0.0,0.0, GridBagConstraints.WEST,
                                                      GridBagConstraints.NONE,
                                                      insets,0,0));
            add(targetComponent, new GridBagConstraints(0,1,2,1,
                                                          1.0,0.0, GridBagConstraints.WEST,
                                                          GridBagConstraints.HORIZONTAL,
                                                          insets,0,0));
            add(membersLabel, new GridBagConstraints(0,9,2,1,
                                                     0.0,0.0,  GridBagConstraints.WEST,
                           GridBagConstraints.NONE,
                           insets,0,0));
                                                                 
            add(scrollPane, new GridBagConstraints(0,10,2,1,
                  1.0,1.0, GridBagConstraints.WEST,
                  GridBagConstraints.BOTH,
                  insets,0,0));
            ret = true;
        }
        
        return ret;
    }

    protected boolean canClose()
    {
        SourceClass targetClass = getTarget();
        // The returned value both lets the dialog close and, through isUseSuperMembers, decides
        // whether the controller removes the source methods.
        useSuperMembers = confirmCanProceedWithExistingMembers(targetClass);
        return useSuperMembers;
    }

    protected String getDialogTitle()
    {
        return RefactoringArb.getString(119);
    }

    private boolean buildTargetModel()
    {
        boolean ret = false;
        Context context = getContext();
        SourceClass sourceSourceClass = getSourceSourceClass();
        ArrayList classes = PullUpController.getPossibleTargets(context,
                                                                sourceSourceClass);

        if (classes.isEmpty())
            Util.showRefactoringErrorMessage(119,
                                             122);
        else
        {
            Object[] items = classes.toArray(new Object[classes.size()]);
            // A DefaultComboBoxModel built from a non-empty array selects its first item, so the
            // nearest ancestor is the default target.
            _targetModel = new DefaultComboBoxModel(items);
            ret = true;
        }
        
        return ret;
    }
    

    /**
       @return selected target.
    */

    public SourceClass getTarget()
    {
        SourceClass target = null;

        // Null before buildTargetModel succeeds.
        if (_targetModel != null)
            target = (SourceClass) _targetModel.getSelectedItem();
        
        return target;
    }
    
    /**
       @return all interfaces that can be moved up.
       The method is overridden so that interfaces that are
       already implemented by the selected target interface are removed.
    */

    protected Collection getMoveableInterfaces()
    {
        // Copies the collection so the removals below leave the superclass's collection untouched.
        ArrayList interfaces = new ArrayList(super.getMoveableInterfaces());

        // if the selected target is an interface, all other interfaces
        // that are implemented by this interface should be removed from
        // the possible pull up interfaces (these interfaces will be
        // pulled up anyway because of the inheritance chain).

        SourceClass target = getTarget();

        if (target != null && target.isInterface())
        {
            // Iterates backwards so that removing by index does not skip the next element.
            for (int i = interfaces.size() - 1; i >= 0; i--)
            {
                // get interface.
                
                JavaType javaType = (JavaType) interfaces.get(i);

                // is it implemented by the selected target interface?

                if (javaType.isAssignableFrom(target))
                    interfaces.remove(i);
            }
        }

        return interfaces;
    }

    protected ComboBoxModel getTargetModel()
    {
        return _targetModel;
    }

    
    protected String getHelpTopicID()
    {
        return "f1_jrf_dpullmembersup_html";
    }

    /**
     * Maps each referenced element to the members that reference it. Example: if m() calls
     * helper() and int x = y; then helper maps to m and y maps to x. Only method bodies and field
     * initializers are scanned.
     */
    protected MultiMap calculateDependencies(SourceClass sourceClass)
    {
        // get source methods to analyze.

        List sourceMethods = sourceClass.getSourceMethods();

        // browse all methods for source elements that they reference.
        // put these dependencies in the multi map where the key is the
        // source element referenced, and its target is its dependent method.

        MultiMap memberDependencies = new MultiMap();

        for (int i = 0; i < sourceMethods.size(); i++)
        {
            // get element dependencies for this method's body.

            SourceMethod sourceMethod = (SourceMethod) sourceMethods.get(i);
            HashSet methodDependencies = calculateDependencies(sourceMethod.getEnclosingClass(),
                                                               sourceMethod.getBlock());

            // add these dependencies to this class' map: for every element
            // that is dependent, map its method to it.

            Iterator iterator = methodDependencies.iterator();

            while (iterator.hasNext())
            {
                SourceElement sourceElement = (SourceElement) iterator.next();
                memberDependencies.add(sourceElement, sourceMethod);
            }
        }
        
        // browse field variables for their initializer; if any element is referenced
        // by the initializer, also map it.

        Collection sourceFieldVariables = sourceClass.getSourceFieldVariables();
        Iterator itVariables = sourceFieldVariables.iterator();

        while (itVariables.hasNext())
        {
            SourceFieldVariable sourceFieldVariable = (SourceFieldVariable)
                itVariables.next();

            SourceExpression initializer = sourceFieldVariable.getInitializer();
            HashSet initializerDependencies =
                calculateDependencies(sourceClass, initializer);

            Iterator iterator = initializerDependencies.iterator();

            while (iterator.hasNext())
            {
                SourceElement sourceElement = (SourceElement) iterator.next();
                memberDependencies.add(sourceElement, sourceFieldVariable);
            }
        }

        return memberDependencies;
    }
    
    
    protected JComponent createTargetComponent()
    {
        _targetComboBox = new JComboBox(_targetModel);
        _targetComboBox.setRenderer(new JotListCellRenderer());
        _targetComboBox.addActionListener(this);
        return _targetComboBox;
    }

    
    public void actionPerformed(ActionEvent e)
    {
        // in case an action is performed on the target combobox,
        // the table model for the members table needs to be recreated,
        // as it represents a different target class than the one
        // before.

        MoveMemberTableModel tableModel = createTableModel();
        // A new table model is built for the newly selected target and installed in place of the
        // old one.
        _members.setModel(tableModel);
        updateTableColumns(_members);

        // when pulling up to an interface, columns 2 and 3 are
        // disabled for every member entry.

        if (getTarget().isInterface())
        {
            ArrayList entries = tableModel.getEntries();
            
            for (int i = 0; i < entries.size(); i++)
            {
                MoveMemberEntry moveMemberEntry = (MoveMemberEntry) entries.get(i);
                
                moveMemberEntry.setEnabled(2, false);
                moveMemberEntry.setEnabled(3, false);
            }
        }
    }

    
    public boolean isUseSuperMembers()
    {
        // Meaningful only after canClose has run.
        return useSuperMembers;
    }
}
