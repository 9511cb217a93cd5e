package oracle.jdevimpl.refactoring.oprs.makestatic;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.dialogs.MessageDialog;
import oracle.ide.model.Project;
import oracle.javatools.parser.java.v2.SourceFactory;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaField;
import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.JavaMember;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceFormalParameter;
import oracle.javatools.parser.java.v2.model.SourceFormalParameterList;
import oracle.javatools.parser.java.v2.model.SourceLocalVariable;
import oracle.javatools.parser.java.v2.model.SourceMember;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.javatools.parser.java.v2.model.expression.SourceDotExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceListExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceMethodCallExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceSimpleNameExpression;
import oracle.jdeveloper.java.util.SourceElementAsList;
import oracle.jdeveloper.refactoring.util.RefactoringCommandSupport;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.jotpatch.Patch;
import oracle.jdevimpl.refactoring.util.AbortedOperationException;
import oracle.jdevimpl.refactoring.util.FindMemberUsages;

/**
 * Refactoring command to change a method into a static method.
 */
class MakeStaticCommand
{
  /**
   * Context containing the source method to be transformed.
   */
  private Context _context;

  /**
   * The method to be transformed.
   */
  private SourceMethod _sourceMethod;

  /**
   * The parameter name to be used when the method is transformed.
   */
  private String _parameterName;

  /**
   * Determine if the new parameter added to the method shall be final or not.
   */
  private boolean _parameterIsFinal;

  /**
   * Create a new command to make a method static by adding an argument.
   * @param context Current context where select method is defined.
   * @param sourceMethod Method to be made static.
   * @param parameterName Name of the new argument.
   */
  public MakeStaticCommand(Context context, SourceMethod sourceMethod,
    String parameterName)
  {
    _context = context;
    _sourceMethod = sourceMethod;
    _parameterName = parameterName;
  }

  public MakeStaticCommand(Context context, SourceMethod sourceMethod,
    String parameterName, boolean parameterIsFinal)
  {
    _context = context;
    _sourceMethod = sourceMethod;
    _parameterName = parameterName;
    _parameterIsFinal = parameterIsFinal;
  }

  /**
   * Return the context in which the source method is defined.
   * @return The context that defines the source method.
   */
  public Context getContext()
  {
    return _context;
  }

  /**
   * Actually perform the refactoring operation to make a method static.
   */
  public boolean doRefactoring()
  {
    // Every edit, in all projects and in the method itself, goes through this one support object,
    // so commit keeps them all and abort discards them all.
    RefactoringCommandSupport refactoringCommandSupport = 
                                               new RefactoringCommandSupport();
    boolean ret = false;
    try
    {
      Collection affectedProjects = getAffectedProjects();

      JavaMember[] membersToSearch = {_sourceMethod};
      Iterator iterator = affectedProjects.iterator();
      while (iterator.hasNext())
      {
        Project project = (Project) iterator.next();
        // Callers in every affected project are rewritten before anything is committed, so an
        // abort in a later project also discards earlier projects' edits.
        adaptCallers(project, membersToSearch, refactoringCommandSupport);
      }
      // The body is changed after the callers. adaptMethodCall relies on calls inside the body
      // still having no left-hand operand when it passes the new parameter name.
      adaptMethod(refactoringCommandSupport);

      // Reached only when every step succeeded; any exception skips it and leaves ret false.
      refactoringCommandSupport.commit(getContext(), 
         RefactoringArb.getString(288));
      ret = true;
    }
    catch (AbortedOperationException e)
    {
      // adaptCallers has already told the user why, so the edits are only rolled back here.
      refactoringCommandSupport.abort();
    }
    catch (Exception e)
    {
      // Any other failure is printed, and the edits are rolled back the same way.
      e.printStackTrace();

      refactoringCommandSupport.abort();
    }
    return ret;
  }

  /**
   * Returns the projects that depend on the project defining the source
   * method and may therefore be affected by this change.
   */
  private Collection getAffectedProjects()
  {
    Context context = getContext();
    // Figure out the projects that will be affected by this change.
    SourceFile sourceFile = _sourceMethod.getOwningSourceFile();
    URL url = sourceFile.getURL();
    // Only the projects returned here are searched for callers; as a HashSet, no project is
    // searched twice.
    Project definingProject = Util.getDefiningProject(context, url);
    return Util.getDependentProjects(
                            context.getWorkspace(), definingProject);
  }

  /**
   * Rewrites the method itself. With no parameter name, only the static modifier is added.
   * Otherwise a parameter of the owning class's type is added, and instance references in the body
   * are routed through it.
   */
  private void adaptMethod(RefactoringCommandSupport refactoringCommandSupport)
  {
    refactoringCommandSupport.beginTransaction(_sourceMethod);

    if (_parameterName != null)
    {
      // Add parameter to method declaration that represents the "this" object
      JavaClass owningClass = _sourceMethod.getOwningClass();

      // Both lists are taken from the body before it is edited. The loops cast the first to method
      // calls and the second to simple names.
      List methodCalls = SourceElementAsList.asList(_sourceMethod, 53);
      List simpleNames = SourceElementAsList.asList(_sourceMethod, 57);

      SourceFactory factory = _sourceMethod.getOwningSourceFile().getFactory();
      // The parameter's type is the owning class's qualified name, e.g. "a.b.C p" for parameter
      // name p in class a.b.C.
      SourceTypeReference sourceType = factory.createType(owningClass.getQualifiedName());
      SourceLocalVariable sourceLocalVariable =
        factory.createLocalVariable(sourceType, _parameterName);
      SourceFormalParameter sourceFormalParameter =
         factory.createFormalParameter(sourceLocalVariable);

      if (_parameterIsFinal)
      {
        // final modifier
        sourceFormalParameter.setModifiers(16);
      }

      SourceFormalParameterList formalParameterList =
        _sourceMethod.getFormalParameterList();
      // The call sites add their new argument with the same addSelf, so the declaration and the
      // calls place it alike.
      sourceFormalParameter.addSelf(formalParameterList);

      // Add "this" objects to method invocations.
      for (int i = 0; i < methodCalls.size(); i++)
      {
        SourceMethodCallExpression sourceMethodCallExpression =
            (SourceMethodCallExpression)methodCalls.get(i);
        SourceExpression sourceExpression =
                            sourceMethodCallExpression.getLhsOperand();
        // Only unqualified calls get the parameter as receiver; a call such as other.m() keeps its
        // operand.
        if (sourceExpression == null)
        {
          List children = sourceMethodCallExpression.getChildren();
          SourceSimpleNameExpression simpleNameExpression =
             factory.createSimpleNameExpression(_parameterName);
          // Inserted at index 0, ahead of the rest of the call, to act as its receiver: m(1)
          // becomes p.m(1).
          children.add(0, simpleNameExpression);
        }
      }

      // Replace "this" and super with the variable object name.
      for (int i = 0; i < simpleNames.size(); i++)
      {
        SourceSimpleNameExpression sourceSimpleNameExpression =
          (SourceSimpleNameExpression)simpleNames.get(i);
        String text = sourceSimpleNameExpression.getText();
        // Both this and super become the parameter, so this.x turns into p.x.
        if ("this".equals(text) || "super".equals(text))
        {
          // Replace "this" keyword with the new object
          SourceSimpleNameExpression simpleNameExpression =
            factory.createSimpleNameExpression(_parameterName);
          sourceSimpleNameExpression.replaceSelf(simpleNameExpression);
        }
        else
        {
          JavaHasType resolvedObject =
                     sourceSimpleNameExpression.getResolvedObject();
          if (resolvedObject != null)
          {
            int elementKind = resolvedObject.getElementKind();
            // field
            if (elementKind == 5)
            {
              JavaField javaField = (JavaField)resolvedObject;
              // Static fields stay as they are; a bare instance field x becomes p.x. Names that
              // resolve to anything other than a field are left untouched.
              if (!javaField.isStatic())
              {
                SourceSimpleNameExpression simpleNameExpression =
                   factory.createSimpleNameExpression(_parameterName);

                SourceDotExpression dotExpression =
                    factory.createDotReference(simpleNameExpression, text);

                sourceSimpleNameExpression.replaceSelf(dotExpression);
              }
            }
          }
        }
      }
    }

    // static modifier
    _sourceMethod.addModifiers(8);
  }

  /**
   * Find all calls of the method in the project and adapt them to the static
   * method. Aborts if the method is overridden.
   * @param membersToSearch Array of members that can be searched.
   */
  private void adaptCallers(Project project,JavaMember[] membersToSearch,
                   RefactoringCommandSupport refactoringCommandSupport)
  {
    ArrayList methodUsages = new ArrayList();
    ArrayList methodDeclarations = new ArrayList();

    FindMemberUsages findMemberUsages = new FindMemberUsages(membersToSearch);
    findMemberUsages.findMemberUsages(project, 
                      new FindMemberUsages.FillListsUsageListener(methodDeclarations, 
                         methodUsages, null));

    // Remove members to search.
    methodDeclarations.removeAll(Arrays.asList(membersToSearch));

    // With the method itself removed, any declaration that is left overrides it. A single override
    // anywhere aborts the whole refactoring.
    if (methodDeclarations.isEmpty())
    {

      for (int i = 0; i < methodUsages.size(); i++)
      {
        SourceMethodCallExpression sourceMethodCallExpression =
                   (SourceMethodCallExpression)methodUsages.get(i);
        adaptMethodCall(sourceMethodCallExpression, refactoringCommandSupport);
      }
    }
    else
    {
      // This is a virtual method and is overridden.
      SourceMethod firstOverriddenMethod =
                          (SourceMethod)methodDeclarations.get(0);
      JavaClass owningClass = firstOverriddenMethod.getOwningClass();
      String qualifiedName = owningClass.getQualifiedName();

      String message = MessageFormat.format(RefactoringArb.getString(294),
         new Object[] {qualifiedName});

      MessageDialog.information(Ide.getMainWindow(), message,
          RefactoringArb.getString(288),
          null);

      // Thrown after the message, so doRefactoring rolls back the edits already made in this and
      // earlier projects.
      throw new AbortedOperationException();
    }
  }

  /**
   * Adapt a single method call.
   * @param sourceMethodCallExpression The method call expression element.
   */
  private void adaptMethodCall(
                  SourceMethodCallExpression sourceMethodCallExpression,
                  RefactoringCommandSupport refactoringCommandSupport)
  {
    JavaClass methodClass = _sourceMethod.getOwningClass();

    boolean isThisOrSuper = false;

    refactoringCommandSupport.beginTransaction(sourceMethodCallExpression);
    SourceExpression lhsOperand = sourceMethodCallExpression.getLhsOperand();
    if (lhsOperand != null)
    {
      if (lhsOperand.getSymbolKind() == 57)
      {
        SourceSimpleNameExpression sourceSimpleNameExpression =
                             (SourceSimpleNameExpression)lhsOperand;
        String text = sourceSimpleNameExpression.getText();
        if ("this".equals(text) || "super".equals(text))
        {
          isThisOrSuper = true;
        }
      }

      // this.m(a) and super.m(a) lose their receiver and become m(a).
      if (isThisOrSuper)
      {
         lhsOperand.removeSelf();
         if (_parameterName != null)
         {
           SourceFactory factory =
                sourceMethodCallExpression.getOwningSourceFile().getFactory();
           factory.createSimpleNameExpression("this").addSelf(
                sourceMethodCallExpression.getArgumentList());
         }
      }
      else
      {
        boolean shouldQualifyCall = true;
        SourceMember owningMember = (SourceMember)Util.getAncestorOfClass(
                                       SourceMember.class,
                                       sourceMethodCallExpression);
        JavaClass calledFromClass = owningMember.getOwningClass();
        // Calls from the method's own class lose the receiver; calls from any other class are
        // qualified by the type name.
        if (methodClass.equals(calledFromClass))
        {
          shouldQualifyCall = false;
        }
        if (shouldQualifyCall)
        {
          // Replace the lhsOperand with a reference to the type.
          SourceFile owningFile = sourceMethodCallExpression.getOwningSourceFile();
          SourceFactory factory = owningFile.getFactory();
          String qualifiedName = methodClass.getQualifiedName();
          SourceExpression sourceExpression = factory.createExpression(qualifiedName);
          lhsOperand.replaceSelf(sourceExpression);
        }
        else
        {
          // Just remove the lhsOperand since this is within the same class
          // body.
          lhsOperand.removeSelf();
        }

        if (_parameterName != null)
        {
          // Pass the former LHS operand as the new argument
          SourceListExpression argumentList =
                   sourceMethodCallExpression.getArgumentList();
          // The receiver node detached above becomes the new argument, so obj.m(a) from another
          // class passes obj along with a to a.b.C.m.
          lhsOperand.addSelf(argumentList);
        }
      }
    }
    else
    {
      if (_parameterName != null)
      {
        // Add new argument
        SourceFile owningFile =
             sourceMethodCallExpression.getOwningSourceFile();
        SourceFactory factory = owningFile.getFactory();
        SourceSimpleNameExpression sourceSimpleNameExpression;

        // The method being made static has no this, so an unqualified call inside it passes the
        // new parameter: m(1) gives m(1, p). Anywhere else, this is passed.
        if (Patch.contains(_sourceMethod, sourceMethodCallExpression))
        {
          sourceSimpleNameExpression =
            factory.createSimpleNameExpression(_parameterName);
        }
        else
        {
          sourceSimpleNameExpression =
            factory.createSimpleNameExpression("this");
        }
        SourceListExpression argumentList =
                  sourceMethodCallExpression.getArgumentList();
        sourceSimpleNameExpression.addSelf(argumentList);
      }
    }
  }
}
