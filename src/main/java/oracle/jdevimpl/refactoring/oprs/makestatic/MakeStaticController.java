/*
 * Enables and runs "make static" for the method or field at the caret in the IDE. update calls
 * handle with doit false only to set the action's enabled state, and handleEvent calls it with
 * doit true, which sends a method or a field to its own whenHandle. For a method, whenHandle
 * rejects abstract, nested-class or inherited methods with a message. Otherwise it asks for a
 * parameter name only when the body uses the instance, then runs MakeStaticCommand. For a field,
 * it searches for non-static usages and refactors at once when there are none; otherwise a dialog
 * lets the user go ahead anyway or view the usages in the preview log.
 */
package oracle.jdevimpl.refactoring.oprs.makestatic;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.IdeMainWindow;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.dialogs.MessageDialog;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaField;
import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFieldVariable;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceMethodCallExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceSimpleNameExpression;
import oracle.jdeveloper.java.util.SourceElementAsList;
import oracle.jdeveloper.refactoring.model.UsageModel;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.ElementAt;
import oracle.jdevimpl.refactoring.preview.PreviewLogPage;

/**
 * Controller that makes a selected method or field static.
 */
public class MakeStaticController
       implements Controller
{
  public MakeStaticController()
  {
  }

  /**
   * @return true
   */
  public boolean update(IdeAction action, Context context)
  {
    // Runs the check with no side effects, so the menu item is enabled only when a non-static,
    // refactorable method or field is under the caret; returning true regardless reports the
    // update as handled.
    boolean canHandle = handle(context, false);

    action.setEnabled(canHandle);
    return true;
  }

  public boolean handleEvent(IdeAction action, Context context)
  {
    // Same check with doit true, so a qualifying element is refactored from inside handle; the
    // boolean result is ignored and the event is always reported as handled.
    handle(context, true);
    return true;
  }

  /**
   * Check if a method or field that can be made static is selected.
   * @return true is supported; false otherwise.
   */
  private boolean handle(Context context, boolean doit)
  {
    boolean canHandle = false;

    // A workspace and project are required because the method command later looks up dependent
    // projects through the context's workspace; without them canHandle stays false and the action
    // is disabled.
    if ((context != null) && (context.getWorkspace() != null) &&
       (context.getProject() != null))
    {
      ElementAt elementAt = ElementAt.findElementAt(context);
      if (elementAt != null)
      {
        // Only the two element types below are handled; any other type leaves canHandle false.
        switch (elementAt.getElementType())
        {
          // method
          case 3:
          {
            JavaMethod javaMethod = (JavaMethod)elementAt.getJavaElement();
            canHandle = handle(context, javaMethod, doit);
            break;
          }
          // field
          case 4:
          {
            JavaField javaField = (JavaField)elementAt.getJavaElement();

            canHandle = handle(context, javaField, doit);
            break;
          }
          default:
          {
          }
        }
      }
    }

    return canHandle;
  }

  /**
   * Check if we handle a field that is selected.
   */
  public static boolean handle(Context context, JavaField javaField,
                               boolean doit)
  {
    final boolean canHandle;

    boolean isAccessible = false;
    SourceFieldVariable sourceFieldVariable =
                   (SourceFieldVariable)javaField.getSourceElement();
    // A null source element or a field that is already static leaves isAccessible false, so the
    // action is disabled for it.
    if (sourceFieldVariable != null)
    {
      if (!sourceFieldVariable.isStatic())
      {
        isAccessible = Util.canRefactor(sourceFieldVariable);
      }
    }

    if (isAccessible)
    {
      canHandle = true;

      // With doit false this method is a pure eligibility test; only with doit true does it start
      // the field refactoring.
      if (doit)
      {
        whenHandle(context, sourceFieldVariable);
      }
    }
    else
    {
      canHandle  = false;
    }

    return canHandle;
  }
  

  /**
   * Check if we handle a method that is selected.
   */
  public static boolean handle(Context context, JavaMethod javaMethod,
                               boolean doit)
  {
    final boolean canHandle;

    boolean isAccessible = false;
    SourceMethod sourceMethod = (SourceMethod)javaMethod.getSourceElement();
    // Same gate as for fields: a null source element or a method that is already static means the
    // action is disabled.
    if (sourceMethod != null)
    {
      if (!sourceMethod.isStatic())
      {
        isAccessible = Util.canRefactor(sourceMethod);
      }
    }

    if (isAccessible)
    {
      canHandle = true;

      if (doit)
      {
        whenHandle(context, javaMethod);
      }
    }
    else
    {
      canHandle  = false;
    }

    return canHandle;
  }

  /**
   * Execute the command.
   */
  private static void whenHandle(Context context, JavaMethod javaMethod)
  {
    String message = null;
    // The checks run in order, and the first one that fails sets the message; only when all of
    // them pass does the refactoring start.
    if (javaMethod.isStatic())
    {
      // Already static, can't convert to static method.
      message = RefactoringArb.getString(290);
    }
    else if (javaMethod.isAbstract())
    {
      // Abstract method cannot be converted to static method.
      message = RefactoringArb.getString(291);
    }
    else
    {
      JavaClass owningClass = javaMethod.getOwningClass();
      // An owning class that itself has an owning class means the method sits in a nested class.
      if (owningClass.getOwningClass() != null)
      {
        // Inner class so the source method can't be made static.
        message = RefactoringArb.getString(292);
      }
      else
      {
        // A method with the same name and parameter types in the superclass or a direct interface
        // means this method overrides or implements it, and a static method cannot fill that role.
        String inheritedName = getInheritedName(javaMethod);
        if (inheritedName != null)
        {
          // Cannot convert to static method, this Method is inherited.
          message = MessageFormat.format(
             RefactoringArb.getString(293),
             new Object[] { inheritedName });
        }
        else
        {
          SourceMethod sourceMethod = (SourceMethod)javaMethod.getSourceElement();

          String parameterName = null;
          boolean parameterIsFinal = false;
          boolean isCanceled = false;

          // When the body never uses the instance, no dialog is shown and parameterName stays
          // null, so the command adds no parameter and only adds the static modifier and rewrites
          // callers.
          if (hasSelfUsages(sourceMethod))
          {
            // Display dialog to ask user to enter the new parameter name.
            MakeStaticDialog dialog = runDialog(context, sourceMethod);
            if (dialog != null)
            {
              parameterName = dialog.getVariableName();
              parameterIsFinal = dialog.isFinal();

              isCanceled = false;
            }
            else
            {
              // Cancelling the dialog skips the command entirely, so no source is changed.
              isCanceled = true;
            }
          }

          if (!isCanceled)
          {
            MakeStaticCommand makeStaticCommand =
              new MakeStaticCommand(context, sourceMethod, parameterName,
                                    parameterIsFinal);
            // The boolean result is ignored; the command aborts its own transaction on failure.
            makeStaticCommand.doRefactoring();
          }
        }
      }
    }

    // Only the rejection paths set a message; after a successful refactoring nothing is shown
    // here.
    if (message != null)
    {
      IdeMainWindow mainWindow = Ide.getMainWindow();
      JOptionPane.showMessageDialog(mainWindow, message);
    }
  }

  /**
   * Run the "Make Method Static" dialog, get a new argument name from the user.
   *
   * @return The new argument name, or null if cancelled.
   */
  private static String getParameterName(Context context,
                                         SourceMethod sourceMethod)
  {
    MakeStaticDialog dialog = new MakeStaticDialog(context, sourceMethod);
    String parameterName = null;
    if (dialog.runDialog())
    {
      parameterName = dialog.getVariableName();
    }
    return parameterName;
  }

  /**
   * @return True indicates that this source method makes uses of its class
   * instance from within the source method.
   */
  private static boolean hasSelfUsages(SourceMethod sourceMethod)
  {
    // method call expressions and simple name expressions
    List list =
      SourceElementAsList.asList(sourceMethod,
                                new int [] {53, 57});

    // Returns at the first instance use found, so the scan can stop early; reaching the end means
    // no such use.
    for (int i = 0; i < list.size(); i++)
    {
      SourceElement sourceElement = (SourceElement)list.get(i);
      switch (sourceElement.getSymbolKind())
      {
        case 53:
        {
          SourceMethodCallExpression sourceMethodCallExpression =
            (SourceMethodCallExpression)sourceElement;
          SourceExpression lhsOperand =
                          sourceMethodCallExpression.getLhsOperand();
          // An unqualified call to a resolved non-static method implies an implicit this; calls
          // whose method does not resolve are not counted.
          if (lhsOperand == null)
          {
            JavaMethod resolvedMethod = 
                     sourceMethodCallExpression.getResolvedMethod();
            if (resolvedMethod != null && !resolvedMethod.isStatic())
            {
              return true;
            }
          }
          break;
        }
        case 57:
        {
          SourceSimpleNameExpression sourceSimpleNameExpression =
                                 (SourceSimpleNameExpression)sourceElement;
          String text = sourceSimpleNameExpression.getText();
          // An explicit this or super always counts as using the instance.
          if ("this".equals(text) || "super".equals(text))
          {
            return true;
          }

          JavaHasType resolvedObject =
                           sourceSimpleNameExpression.getResolvedObject();
          if (resolvedObject != null)
          {
            int elementKind = resolvedObject.getElementKind();
            // field
            if (elementKind == 5)
            {
              JavaField javaField = (JavaField)resolvedObject;
              // A bare name that resolves to a non-static field is an implicit this.field; for
              // example, a body returning count + 1 with count an instance field yields true.
              if (!javaField.isStatic())
              {
                return true;
              }
            }
          }
          break;
        }
        default:
        {
        }
      }
    }
    return false;
  }

  /**
   * @return The qualified name of the superclass or interface that declares a
   * method with the same signature, or null if there is none.
   */
  private static String getInheritedName(JavaMethod javaMethod)
  {
    JavaClass owningClass = javaMethod.getOwningClass();

    String name = javaMethod.getName();
    JavaType[] parameterTypes = javaMethod.getParameterTypes();

    // The superclass is checked before the interfaces, and the first match found gives the
    // returned class name; with no match anywhere the result is null.
    JavaType parent = owningClass.getSuperclass();
    if (parent != null)
    {
      JavaMethod superMethod = parent.getMethod(name, parameterTypes);
      if (superMethod != null)
      {
        JavaClass declaredClass = superMethod.getOwningClass();
        return declaredClass.getQualifiedName();
      }
    }
    Collection interfaces = owningClass.getInterfaces();
    Iterator iterator = interfaces.iterator();
    while (iterator.hasNext())
    {
      JavaType javaType = (JavaType)iterator.next();
      JavaMethod superMethod = javaType.getMethod(name, parameterTypes);
      if (superMethod != null)
      {
        JavaClass declaredClass = superMethod.getOwningClass();
        return declaredClass.getQualifiedName();
      }
    }

    return null;
  }
  
  private static void whenHandle(Context context, SourceFieldVariable sourceFieldVariable) {
    String message = null;
      JavaClass owningClass = sourceFieldVariable.getOwningClass();
      // For fields, a nested owning class blocks the refactoring only when the field is not final;
      // a final field in a nested class still goes on to the usage search.
      if ((owningClass.getOwningClass() != null) &&
          !sourceFieldVariable.isFinal())
      {
        // Inner class so the source field can't be made static.
        message = RefactoringArb.getString(292);
      }
      else
      {
        NonStaticFieldUsageSource nonStaticFieldUsageSource = new NonStaticFieldUsageSource(context, sourceFieldVariable);
        // When the search returns false, nothing more happens and no message is shown.
        if (nonStaticFieldUsageSource.doSearch())
        {
          UsageModel nonStaticUsageModel = nonStaticFieldUsageSource.getUsageModel();
          // With no non-static usages the field can become static at once, with no dialog.
          if (nonStaticUsageModel.getUsageEntries().isEmpty())
          {
            nonStaticFieldUsageSource.doRefactoring();
          }
          else {
            String fqClassName = owningClass.getQualifiedName();
            String fieldName = sourceFieldVariable.getName();
            MakeFieldStaticFailedDialog mffsd = new MakeFieldStaticFailedDialog(fqClassName + "." + fieldName);
            // Cancel does nothing; the ignore button closes the dialog with true and sets the
            // flag, so it refactors despite the usages, while the OK button shows the usages in
            // the preview log instead.
            if (mffsd.runDialog()) {
              if (mffsd.isIgnorePressed()) {
                nonStaticFieldUsageSource.doRefactoring();                
              }
              else {
                PreviewLogPage.showUsages(nonStaticFieldUsageSource);
              }
            }
          }
        }
      }
    
    if (message != null)
    {
      // Field errors use MessageDialog with the refactoring title, while the method path shows its
      // message through JOptionPane.
      MessageDialog.information(Ide.getMainWindow(), message,
          RefactoringArb.getString(288),
          null);
    }
  }

  /**
   * Run the MakeStaticDialog.
   * @param context Refactoring's primary context.
   * @param sourceMethod Parse tree of the selected method.
   * @return The MakeStaticDialog or null if cancelled.
   */
  private static MakeStaticDialog runDialog(Context context, SourceMethod sourceMethod)
  {
    // Returns the dialog itself rather than a name so the caller can read both the variable name
    // and the final flag.
    MakeStaticDialog dialog = new MakeStaticDialog(context, sourceMethod);
    if (dialog.runDialog()) {
      return dialog;
    } else {
      return null;
    }
  }
}
