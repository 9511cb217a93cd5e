package oracle.jdevimpl.refactoring.oprs.metsig;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;

import oracle.bali.ewt.dialog.JEWTDialog;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.dialogs.WizardLauncher;
import oracle.ide.help.HelpSystem;
import oracle.ide.todo.ToDoManager;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.jdeveloper.refactoring.criteria.ChangeMethodCriteria;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.ElementAt;
import oracle.jdevimpl.refactoring.jotpatch.Patch;
import oracle.jdevimpl.refactoring.model.SearchOperationImpl;

/**
 * Controller for the "Change Method Signature" context menu and/or menu
 * item.
 */
public final class MetSigController implements Controller {
    /**
     *
     * @return true if action visible
     */
    public boolean update(IdeAction action, Context context) {
        // ret decides visibility and canHandle decides the enabled state. Off a method both stay
        // false, so the action is hidden and disabled.
        boolean ret = false;
        boolean canHandle = false;

        if (context != null &&
            context.getWorkspace() != null &&
            context.getProject() != null) {
            ElementAt elementAt = ElementAt.findElementAt(context);

            // Only a method under the cursor is handled.
            if (elementAt != null)
            switch (elementAt.getElementType()) {
            case 3: {
                // Element type 3 is the only case treated as a method, so the element is cast to
                // JavaMethod here.
                JavaMethod javaMethod =
                    (JavaMethod)elementAt.getJavaElement();
                SourceMethod sourceMethod =
                    (SourceMethod)javaMethod.getSourceElement();

                // A method without a source element stays visible but disabled, because canHandle
                // is false for a null method.
                canHandle = canHandle(context, sourceMethod);
                ret = true;
                break;
            }
            default: // Exit early if not on a method.
                break;
            }
        }

        // This is called on every path, so a context without a workspace or project always leaves
        // the action disabled.
        action.setEnabled(canHandle);
        return ret;
    }

    /**
     * Check whether the Change Method Signature refactoring can be performed
     * on a single given method.
     *
     * @return true if action enabled for the given method
     */
    public static boolean canHandle(Context context, SourceMethod sourceMethod) {
        boolean ret = false;

        if (context != null &&
            sourceMethod != null) {
            ret = true;
        }

        return ret;
    }

    public boolean handleEvent(IdeAction action, Context context) {
        ElementAt elementAt = ElementAt.findElementAt(context);

        // Only a method under the cursor is handled.
        if (elementAt != null)
        switch (elementAt.getElementType()) {
        case 3: {
            JavaMethod javaMethod =
                (JavaMethod)elementAt.getJavaElement();
            SourceMethod sourceMethod =
                (SourceMethod)javaMethod.getSourceElement();

            if (sourceMethod != null) {
                // Confirm source method location if inherited or interface
                sourceMethod = confirmSourceMethod(sourceMethod);

                if (sourceMethod != null)
                    whenHandle(context, sourceMethod);
            }

            // The event counts as handled whenever the cursor is on a method, even if there is no
            // source or the user canceled.
            return true;
        }

        default: // Not on a method.
            break;
        }

        return false;
    }

    /**
     * Launch Change Method Signature for a single method.
     */
    public static void whenHandle(Context context, SourceMethod sourceMethod) {
        MetSigDialog metSigDialog = new MetSigDialog(context, sourceMethod);

        // False means the dialog was dismissed, and nothing is changed.
        if (metSigDialog.runDialog()) {
            ChangeMethodCriteria changeMethodCriteria =
                metSigDialog.getOperation();

            changeMethod(context, changeMethodCriteria);
        }
    }

    /**
     * Confirm the source method when it is inherited. Static methods are
     * returned as is. Otherwise the super classes and their interfaces are
     * searched for the top-most defining type, and the user is asked which
     * declaration to use when it differs from the owning class.
     *
     * @return the selected source method, or <code>null</code> if canceled
     *   by the user
     * @see #confirmSourceMethod(SourceMethod, JavaType, JavaType)
     */
    public static SourceMethod confirmSourceMethod(SourceMethod sourceMethod) {
        // Static implies no inheritance.
        if (sourceMethod.isStatic())
            return sourceMethod;

        // definingType starts at the owning class. The first pass compares it with itself, so it
        // only moves when a real supertype also declares the method.
        JavaClass  owningClass = sourceMethod.getOwningClass();
        JavaType   definingType = owningClass;
        String     methodName = sourceMethod.getName();
        // Parameter types are computed once, so every level is matched against the same exact
        // signature. getDeclaredMethod sees only that type's own declarations, so a level without
        // one is skipped.
        JavaType[] parameterTypes = Patch.getParameterTypes(sourceMethod);

        // Search through supertypes and interfaces for the selected method.
        for (JavaType superType = owningClass;
             superType != null;
             superType = superType.getSuperclass()) {
            JavaMethod superMethod =
                superType.getDeclaredMethod(methodName, parameterTypes);

            // For C extends B extends A, with the method declared in C and A, definingType ends as
            // A, the top-most declaration.
            if (superMethod != null) {
                // Unrefactorable super type.
                if (!Util.canRefactor(superType.getSourceElement()))
                    return confirmWhenCannotRefactor(sourceMethod, superType);

                if (definingType != null) {
                    // Keep the top-most defining type; unrelated defining
                    // types cannot be resolved.
                    if (!definingType.isAssignableFrom(superType)) {
                        // We are walking upward, so a declaring supertype normally replaces
                        // definingType. Two declaring types with neither assignable to the other,
                        // such as sibling interfaces, cannot be ordered, and the user is asked
                        // instead.
                        if (superType.isAssignableFrom(definingType)) {
                            definingType = superType;
                        } else {
                            return confirmWhenMoreThanTwo(sourceMethod,
                                                          definingType,
                                                          superType);
                        }
                    }
                } else
                    definingType = superType;
            }

            // Search for the method in interfaces declared by the supertype.
            // This is a depth-first search, so the given root node is the
            // supertype.
            ArrayList itfaces = getDeclaringInterfaces(superType,
                                                       methodName,
                                                       parameterTypes);

            for (int i = 0; i < itfaces.size(); i++) {
                JavaType itface = (JavaType)itfaces.get(i);

                // Unrefactorable super interface.
                if (!Util.canRefactor(itface.getSourceElement()))
                    return confirmWhenCannotRefactor(sourceMethod, itface);

                // Make sure we do not have more than two types.
                if (definingType != null) {
                    if (!definingType.isAssignableFrom(itface)) {
                        if (itface.isAssignableFrom(definingType)) {
                            definingType = itface;
                        } else {
                            return confirmWhenMoreThanTwo(sourceMethod,
                                                          definingType,
                                                          itface);
                        }
                    }
                } else
                    definingType = itface;
            }
        }

        // Check to see if the owning class is not the defining class and
        // messaged the user to confirm so.
        if (definingType != owningClass)
            return confirmSourceMethod(sourceMethod, owningClass, definingType);

        return sourceMethod;
    }

    private static SourceMethod confirmWhenCannotRefactor(
                                    SourceMethod sourceMethod,
                                    JavaType     superType) {
        // The resource pattern takes one argument, the qualified type name.
        String reason = MessageFormat.format(RefactoringArb.getString(276),
                                             superType.getQualifiedName());

        return confirmWhenProblem(sourceMethod, reason);
    }

    private static SourceMethod confirmWhenMoreThanTwo(
                                    SourceMethod sourceMethod,
                                    JavaType     firstType,
                                    JavaType     secondType) {
        // The resource pattern takes two arguments, first and second type, in this order.
        String reason = MessageFormat.format(RefactoringArb.getString(277),
                                             firstType.getQualifiedName(),
                                             secondType.getQualifiedName());

        return confirmWhenProblem(sourceMethod, reason);
    }

    private static SourceMethod confirmWhenProblem(SourceMethod sourceMethod,
                                                   String       reason) {
        JavaClass owningClass = sourceMethod.getOwningClass();
        // The reason string is embedded in this question together with the owning class name.
        String    question = MessageFormat.format(RefactoringArb.getString(278),
                                                  reason,
                                                  owningClass.getQualifiedName());

        int dlgRet = JOptionPane.showConfirmDialog(Ide.getMainWindow(),
                                                   question,
                                                   RefactoringArb.getString(162),
                                                   JOptionPane.OK_CANCEL_OPTION,
                                                   JOptionPane.QUESTION_MESSAGE);

        // Only OK keeps the method. Closing the dialog also yields null.
        if (dlgRet == JOptionPane.OK_OPTION)
            return sourceMethod; // Assume owning class still has method.

        return null; // Canceled
    }

    /**
     * Confirm the source method when it is inherited. It will allow the user
     * to select the source method from the owning type or from the defining
     * type.
     *
     * @return the selected source method, or <code>null</code> if canceled
     */
    private static SourceMethod confirmSourceMethod(
                                    SourceMethod sourceMethod,
                                    JavaType     owningType,
                                    JavaType     definingType) {
        String     fullMethodName =
            Util.getFullMethodName(sourceMethod, false, false, false);
        String     definingQualifiedName = definingType.getQualifiedName();
        String     text =
            MessageFormat.format(RefactoringArb.getString(279),
                                 fullMethodName,
                                 definingQualifiedName);
        JLabel     questionLabel = new JLabel(text);
        ButtonGroup buttonGroup = new ButtonGroup();
        String     owningQualifiedName = owningType.getQualifiedName();
        String     label =
            MessageFormat.format(RefactoringArb.getString(280),
                                owningQualifiedName);
        // Selected by default, so accepting without changes refactors only the owning type's
        // method.
        final JRadioButton onlyThisButton = new JRadioButton(label);
        onlyThisButton.setSelected(true);
        buttonGroup.add(onlyThisButton);

        // The ButtonGroup keeps exactly one of the two choices selected.
        final JRadioButton superButton =
            new JRadioButton(RefactoringArb.getString(281));
        buttonGroup.add(superButton);

        // Lay out the question and the two choices.
        JPanel panel = new JPanel(new GridBagLayout());
        Insets insets = new Insets(2, 2, 2, 2);
        panel.add(questionLabel,
                  new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                                         GridBagConstraints.NORTHWEST, 
                                         GridBagConstraints.NONE, insets, 0, 0));
        panel.add(onlyThisButton,
                  new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, 
                                         GridBagConstraints.NORTHWEST, 
                                         GridBagConstraints.NONE, insets, 0, 0));
        // Only this last row has weighty 1.0, so it absorbs the extra height and the rows stay
        // packed at the top.
        panel.add(superButton,
                  new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, 
                                         GridBagConstraints.NORTHWEST, 
                                         GridBagConstraints.NONE, insets, 0, 0));

        /**
         * Register key bindings for up and down arrow key to traverse
         * each radio button.
         */ 
        AbstractAction action = new AbstractAction() {
            // With exactly two buttons, up and down both just flip the selection to the other
            // button and move focus there.
            public void actionPerformed(ActionEvent e) {
                AbstractButton button = onlyThisButton.isSelected() ?
                                        superButton : onlyThisButton;

                button.setSelected(true);
                button.requestFocus();
            }
        };
        AbstractButton button = onlyThisButton;

        for (int i = 0; i < 2; ++i) {
            InputMap inputMap = button.getInputMap();

            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), action);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), action);

            ActionMap actionMap = button.getActionMap();

            // The action object itself is the key in both maps, so the InputMap entries resolve to
            // it.
            actionMap.put(action, action);

            // The first pass binds onlyThisButton and the second binds superButton.
            button = superButton; // Only repeat once.
        }

        HelpSystem.getHelpSystem().registerTopic(panel,
                                                 "f1_jrf_changemethodsubclasses_html");

        JEWTDialog dlg = new JEWTDialog(Ide.getMainWindow(),
                                        RefactoringArb.getString(162),
                                        7);

        dlg.setContent(panel);
        dlg.setResizable(false); // Disabled "maximize" button.

        SourceMethod ret;

        if (WizardLauncher.runDialog(dlg)) {
            // Use the owning type unless the super definition is selected.
            JavaType  chosenType = onlyThisButton.isSelected() ?
                                   owningType :
                                   definingType;
            // The same name and parameters are looked up in the chosen type. definingType was only
            // set where a matching declaration was found.
            JavaMethod declaredMethod = chosenType.getDeclaredMethod(sourceMethod.getName(),
                                                                     Patch.getParameterTypes(sourceMethod));

            ret = (SourceMethod)declaredMethod.getSourceElement();
        } else { // Canceled
            ret = null;
        }

        return ret;
    }

    /**
     * Return the top-most interfaces that declare the given method.
     *
     * @return an ArrayList of JavaTypes.
     */
    private static ArrayList getDeclaringInterfaces(JavaType   javaType,
                                                    String     methodName,
                                                    JavaType[] parameterTypes) {
        // Empty when no interface in the hierarchy declares the method.
        ArrayList ret = new ArrayList(1);
        Collection interfaces = javaType.getInterfaces();

        for (Iterator iterator = interfaces.iterator(); iterator.hasNext();) {
            JavaType javaInterface = (JavaType)iterator.next();
            // Recurse first, so an interface is added only when none of its super interfaces
            // declares the method. If I2 extends I1 and both declare m, only I1 is returned.
            ArrayList superDeclaring = getDeclaringInterfaces(javaInterface,
                                                              methodName,
                                                              parameterTypes);

            if (superDeclaring.isEmpty()) {
                JavaMethod interfaceMethod =
                    javaInterface.getDeclaredMethod(methodName, parameterTypes);

                if (interfaceMethod != null)
                    ret.add(javaInterface);
            } else
                // Ascending.
                ret.addAll(superDeclaring);
        }

        return ret;
    }

    /**
     * Perform Change Method Signature refactoring a given method.
     *
     * @see Util#setOperationHints(SearchOperation, SourceMethod, boolean)
     */
    public static boolean changeMethod(Context context,
                                       ChangeMethodCriteria criteria) {
        SearchOperationImpl searchOperation = new SearchOperationImpl(context, criteria) {
            // The task window is opened only after the results have been applied.
            protected void applyResults() throws Exception {
                super.applyResults();

                Object hasTasks = getProperty("HAS_TASKS");

                // The window is shown if the criteria requested tasks or if the operation recorded
                // HAS_TASKS during the run.
                if (criteria.isUseTasks() || hasTasks != null) {
                    ToDoManager toDoManager = ToDoManager.getToDoManager();

                    if (toDoManager != null)
                        toDoManager.setWindowVisible(true);
                }
            };
        };
        // Hints must be set before the operation runs.
        Util.setOperationHints(searchOperation,
                               criteria.getSourceMethod(), false);

        if (criteria.isSafeRefactoring())
            // Always disregard preview for safe refactoring.
            return searchOperation.runSafeRefactoring();

        // Returns the outcome reported by the operation, with the preview setting taken from the
        // criteria.
        return searchOperation.runRefactoring(criteria.isPreview());
    }
}
