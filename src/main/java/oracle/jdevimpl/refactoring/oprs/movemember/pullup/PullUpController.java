package oracle.jdevimpl.refactoring.oprs.movemember.pullup;

import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import oracle.ide.Context;
import oracle.ide.ceditor.CodeEditor;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.model.Element;
import oracle.ide.model.Node;
import oracle.ide.model.Project;
import oracle.ide.model.Workspace;
import oracle.ide.view.View;
import oracle.javatools.parser.java.v2.SourceFactory;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceBlock;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceClassBody;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFieldDeclaration;
import oracle.javatools.parser.java.v2.model.SourceFieldVariable;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceMember;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.doc.SourceDocComment;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.model.JavaSourceNode;
import oracle.jdeveloper.refactoring.util.RefactoringCommandSupport;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.ElementAt;
import oracle.jdevimpl.refactoring.jotpatch.Patch;
import oracle.jdevimpl.refactoring.oprs.movemember.MoveMemberMethodEntry;
import oracle.jdevimpl.refactoring.util.Visitor;

/**
   Initiates the pull up refactoring: checks whether it applies,
   shows the pull up dialog and executes the refactoring.
*/


public class PullUpController implements Controller
{
    /**
     * Runs handle with doit false, so only the checks run and no dialog or message appears. It
     * always returns true, and the action is enabled from the check result alone.
     */
    public boolean update(IdeAction action, Context context)
    {
        boolean handle = handle(context, false);
        action.setEnabled(handle);
        return true;
    }

    /**
     * Same checks as update, but with doit true, so a dialog or an error message may appear. The
     * result is ignored and true is always returned.
     */
    public boolean handleEvent(IdeAction action, Context context)
    {
        handle(context, true);
        return true;
    }    

    // checks whether the class can be pulled up, without a context
    // and without initializing the UI.

    public static boolean canPullUp(SourceClass sourceClass)
    {
        // The null context works only because doit is false: getPossibleTargets, which reads the
        // workspace from the context, is never reached.
        return canPullUp(null, sourceClass, false);
    }

    /**
     * Returns false unless the context has a workspace and a project. The class at the caret is
     * tried first. Only if there is none is the selected node's main class used, and that class
     * must also be in the project's sources.
     */
    private static boolean handle(Context context, boolean doit)
    {
        boolean ret = false;

        if (context != null &&
            context.getWorkspace() != null &&
            context.getProject() != null)
        {
            SourceClass sourceClass =
                ElementAt.getSourceClassAt(context, false, false);

            if (sourceClass != null)
                ret = canPullUp(context, sourceClass, doit);
            else
            {
                Element element = context.getElement();

                if (element instanceof JavaSourceNode)
                {
                    // get the selected class node.

                    JavaSourceNode javaSourceNode = (JavaSourceNode) element;
                    Project project = context.getProject();
                    JavaManager javaManager = JavaManager.getJavaManager(project);
                    SourceFile sourceFile = javaManager.getSourceFile(javaSourceNode.getURL());

                    if (sourceFile != null)
                    {
                        // Only the class returned by Patch.getMainClass is considered. If the file
                        // has no such class, ret stays false.
                        SourceClass sourceSourceClass = Patch.getMainClass(sourceFile);
                        
                        if (sourceSourceClass != null)
                        {
                            boolean inSources =
                                Util.isClassInSources(context.getWorkspace(),
                                                      project,
                                                      sourceSourceClass);

                            if (inSources)
                                ret = canPullUp(context, sourceSourceClass, doit);
                        }
                    }
                }
            }
        }

        return ret;
    }


    /**
     * The result only says the action applies: the file can be refactored, and there is a non-null
     * getSourceSuperclass or a non-empty getSourceInterfaces. Targets and members are checked only
     * when doit is true. So update can enable an action that then shows one of the two error
     * messages.
     */
    private static boolean canPullUp(Context context,
                                     SourceClass sourceClass,
                                     boolean doit)
    {
        boolean ret = false;
        
        // is the source class writable?

        SourceFile containingSourceFile = sourceClass.getOwningSourceFile();
        URL url = containingSourceFile.getURL();
        boolean writable = Util.canRefactor(url);
        
        if (writable)
        {
            if (sourceClass.getSourceSuperclass() != null ||
                !sourceClass.getSourceInterfaces().isEmpty())
            {
                ret = true;

                if (doit)
                {
                    // is there possible target for pulling up?

                    ArrayList possibleTargets = getPossibleTargets(context,
                                                                   sourceClass);

                    if (!possibleTargets.isEmpty())
                    {
                        // are there members to pull up?

                        if (hasMembersToMove(sourceClass))
                        {
                            // initialize the UI.

                            SourceMember preselectMember = 
                                getEnclosingMember(context);

                            whenPullUp(context, sourceClass, preselectMember);
                        }
                        else
                        {
                            Util.showRefactoringErrorMessage(RefactoringArb.getString(119),
                                                             RefactoringArb.getString(220));
                        }
                    }
                    else
                    {
                        Util.showRefactoringErrorMessage(RefactoringArb.getString(119),
                                                         RefactoringArb.getString(122));
                    }
                }
            }
        }

        return ret;
    }

    
    /**
       Initializes the UI for pulling up.
    */

    public static void whenPullUp(Context context,
                                  SourceClass srcSourceClass,
                                  SourceMember preselectMember)
    {
        // init returns false when there is no valid target, and in that case it has already
        // reported the error. preselectMember may be null.
        PullUpDialog pullUpDialog = new PullUpDialog(context, srcSourceClass);

        if (pullUpDialog.init())
        {
            pullUpDialog.preselectMember(preselectMember);

            // The refactoring runs only when runDialog returns true. The private overload is
            // called with the dialog, so it can read the choices.
            if (pullUpDialog.runDialog())
                whenPullUp(context, srcSourceClass, pullUpDialog);
        }
    }

    /**
       @return the source member enclosing the currently selected element in the active editor.
    */

    private static SourceMember getEnclosingMember(Context context)
    {
        // Returns null when no method or field contains the caret, or when the selected tree
        // element is neither of the two handled types.
        SourceMember sourceMember = null;
        Project project = context.getProject();
        View view = context.getView();

        // this works only if the context insight was triggered from the editor,
        // and if the member is enclosed in a method or a field.
            
        if (view instanceof CodeEditor)
        {
            // get the caret position in the active editor.

            CodeEditor codeEditor = (CodeEditor) view;
            int caretPosition = codeEditor.getCaretPosition();

            // find the method or field enclosing the caret.

            JavaManager javaManager = JavaManager.getJavaManager(project);
            Node node = context.getNode();
            URL url = node.getURL();
            SourceFile sourceFile = javaManager.getSourceFile(url);

            Visitor visitor = new Visitor()
                {
                    protected void whenEnterMethodDeclaration(SourceMethod sourceMethod)
                    {
                        whenEnter(sourceMethod);
                    }
                    
                    protected void whenEnterFieldVariable(SourceFieldVariable sourceFieldVariable)
                    {
                        whenEnter(sourceFieldVariable);
                    }

                    // Both offset bounds are inclusive, so a caret placed right after a member's
                    // last character still matches that member.
                    private void whenEnter(SourceMember sourceMember)
                    {
                        if (sourceMember.getStartOffset() <= caretPosition &&
                            caretPosition <= sourceMember.getEndOffset())
                        {
                            setUserData(sourceMember);
                        }
                    }

                    protected void whenEnterFieldDeclaration(SourceFieldDeclaration sourceFieldDeclaration)
                    {
                        List variables = sourceFieldDeclaration.getVariables();

                        // A declaration with more than one variable, such as int a, b; adds no
                        // match here.
                        if (variables.size() == 1)
                        {
                            SourceFieldVariable firstVariable =
                                (SourceFieldVariable) variables.get(0);
                            
                            whenEnter(firstVariable);
                        }
                    }
                };

            visitor.visit(sourceFile);

            Object userData = visitor.getUserData();

            if (userData != null)
                sourceMember = (SourceMember) userData;
        }
        else
        {
            // in this case, maybe the context insight was triggered by
            // selecting a member in a tree view.
            // try to retrieve the selected element at the caret offset.
            
            ElementAt elementAt = ElementAt.findElementAt(context);

            switch (elementAt.getElementType())
            {
            // method or field element types.
            case 3:
            case 4:
            {
                sourceMember = (SourceMember) elementAt.getSourceElement();
            }
            break;

            default:
            {
            }
            break;
            }
        }

        return sourceMember;
    }


    /**
       Executes the pull up refactoring.
    */

    private static void whenPullUp(Context context,
                                   SourceClass srcSourceClass,
                                   PullUpDialog pullUpDialog)
    {
        // All edits go through one RefactoringCommandSupport. Every element is passed to
        // beginTransaction before it is changed. The commit happens only after every member has
        // been moved, so the pull up is applied as a single command.
        SourceClass targetSourceClass = pullUpDialog.getTarget();
        SourceFile targetSourceFile = targetSourceClass.getOwningSourceFile();
        MoveMemberMethodEntry[] methodEntries = pullUpDialog.getPulledMethodEntries();
        SourceFieldVariable[] fields = pullUpDialog.getPulledFields();
        ArrayList existingSuperMembers = pullUpDialog.getExistingSuperMembers();

        RefactoringCommandSupport refactoringCommandSupport =
            new RefactoringCommandSupport();

        // The target class is registered first, because every cloned member is added to its body.
        refactoringCommandSupport.beginTransaction(targetSourceClass);
        
        boolean success = false;

        try
        {
            SourceClassBody targetBody = targetSourceClass.getSourceBody();
            boolean targetIsInterface = targetSourceClass.isInterface();
            // Set when any method is pulled up as abstract into a class. The class itself is made
            // abstract once, after the loop.
            boolean isTargetAbstract = false;

            // first, pull up methods.

            for (int i = 0; i < methodEntries.length; i++)
            {
                // create and add a new method to the super source file.

                MoveMemberMethodEntry methodEntry = methodEntries[i];
                SourceMethod srcMethod = methodEntry.getMethod();                
                // The clone is made against the target file. The original stays in the source
                // class unless it is removed below.
                SourceMethod targetMethod = (SourceMethod) srcMethod.cloneSelf(targetSourceFile);
                
                // if the super class is an interface, or if the method should be made abstract,
                // delete its block if it has one.
                
                if (targetIsInterface || methodEntry.isAbstract())
                {
                    SourceBlock sourceBlock = targetMethod.getBlock();

                    if (sourceBlock != null)
                        sourceBlock.removeSelf();
                }

                // if we are making this method abstract, set the abstract flag of the class.
                
                if (!targetIsInterface && methodEntry.isAbstract())
                {
                    // Only the clone becomes abstract. The source method keeps its body, and the
                    // removal below skips abstract entries.
                    targetMethod.addModifiers(Modifier.ABSTRACT);
                    isTargetAbstract = true;
                }

                // in Java interfaces, methods are public, and implicitly abstract,
                // so remove these modifier if they bleed in.
                
                if (targetIsInterface)
                    targetMethod.removeModifiers(Modifier.PUBLIC | Modifier.ABSTRACT);
                else
                    adaptModifiers(refactoringCommandSupport, srcMethod, targetMethod);

                // add target method, but only if it does not already exist
                // in the currently selected target.

                String fullMethodName = Util.getFullMethodName(srcMethod,
                                                               false,
                                                               false,
                                                               false);

                // existingSuperMembers holds method signatures from getFullMethodName and plain
                // field names. A method already in the target is not added again, but
                // adaptModifiers above may already have changed the source method's modifiers.
                if (!existingSuperMembers.contains(fullMethodName))
                    targetMethod.addSelf(targetBody);

                // now remove the source method (if the pull up wasn't specified as 'abstract',
                // if the super class isn't an interface, and if the existing super
                // members may be used).

                if (!methodEntry.isAbstract() && 
                    !targetIsInterface &&
                    pullUpDialog.isUseSuperMembers()) 
                {
                    // The method is removed only for a non-abstract entry pulled into a class, and
                    // only when the flag stored by the dialog's canClose is true.
                    refactoringCommandSupport.beginTransaction(srcMethod);
                    srcMethod.removeSelf();
                }
            }

            // if any pulled method was made abstract, the target class
            // must also be made abstract.

            if (isTargetAbstract)
                targetSourceClass.addModifiers(Modifier.ABSTRACT);

            // then, pull up fields; fields that already exist in the target
            // are only removed from the source class.
            
            SourceFactory targetFactory = targetSourceFile.getFactory();

            // Fields are handled after methods and take no part in making the target abstract.
            for (int i = 0; i < fields.length; i++)
            {
                // create and add a new field to the super source file.

                SourceFieldVariable srcField = fields[i];

                // Fields are matched by simple name only. When the name already exists in the
                // target, the source field is just removed and the target keeps its own field.
                if (existingSuperMembers.contains(srcField.getName()))
                {
                    // as usual, delete (unbind) the old field.

                    refactoringCommandSupport.beginTransaction(srcSourceClass);
                    srcField.removeSelf();
                }
                else
                {
                    // make a clone of the source field.

                    SourceFieldVariable targetField = (SourceFieldVariable) srcField.cloneSelf(targetSourceFile);

                    // adapt its modifiers.
                    
                    adaptModifiers(refactoringCommandSupport, srcField, targetField);

                    // add the target field to the super class
                    // (a new field declaration must be used to hold the variable).

                    SourceFieldDeclaration fieldDeclaration =
                        targetFactory.createFieldDeclaration(targetField);

                    fieldDeclaration.addSelf(targetBody);

                    // get the doc comment, clone it and attach it to
                    // the new field declaration.

                    SourceDocComment docComment = srcField.getDocComment();

                    // The new declaration is built from scratch, so the doc comment is cloned
                    // separately. A field without one gets none.
                    if (docComment != null)
                        fieldDeclaration.setDocComment((SourceDocComment)
                                                       docComment.cloneSelf(targetSourceFile));

                    // now delete the old field.

                    refactoringCommandSupport.beginTransaction(srcSourceClass);
                    srcField.removeSelf();
                }
            }
            
            // The commit is labelled with the same resource string used as the dialog title.
            refactoringCommandSupport.commit(context, 
                                             RefactoringArb.getString(119));
            // success is set only after commit returns. Any exception before that point, including
            // one thrown from commit, leads to abort in the finally block.
            success = true;
        }
        finally
        {
            if (!success)
                refactoringCommandSupport.abort();
        }
    }



    /**
       Adapts the modifiers of a members that is about to be pulled up.
    */

    private static void adaptModifiers(RefactoringCommandSupport refactoringCommandSupport,
                                       SourceMember srcMember,
                                       SourceMember targetMember)
    {
        // The clone's modifiers match the source member's at this point. A private member, or a
        // package-private one moved to another package, becomes protected in both classes. The
        // target copy must be visible to subclasses, and under Java's rules the source member may
        // not have weaker access than the one it overrides. Example: package-private int x moved
        // from a.B to b.A becomes protected in both, but stays package-private if A is also in
        // package a. Public and protected members are left unchanged.
        SourceFile srcSourceFile = srcMember.getOwningSourceFile();
        SourceFile targetSourceFile = targetMember.getOwningSourceFile();

        boolean makeProtected = false;
        
        if (targetMember.isPrivate())
        {
            // if a method was private and was moved up,
            // it should be made protected in both classes.
            
            makeProtected = true;
        }
        else if (targetMember.isPackagePrivate())
        {
            // if the method had package level access and
            // it was moved up to a different package,
            // it should be made protected in both classes.

            String srcPackageName = srcSourceFile.getPackageName();
            String targetPackageName = targetSourceFile.getPackageName();

            if (!srcPackageName.equals(targetPackageName))
                makeProtected = true;
        }

        // make the access level protected.
        
        if (makeProtected)
        {
            // in the updated current class...

            refactoringCommandSupport.beginTransaction(srcMember);
            // The source member is registered before its modifiers change. Removing PRIVATE from a
            // package-private member has no effect.
            srcMember.removeModifiers(Modifier.PRIVATE);
            srcMember.addModifiers(Modifier.PROTECTED);

            // ...and in the new super class.
            
            targetMember.removeModifiers(Modifier.PRIVATE);
            targetMember.addModifiers(Modifier.PROTECTED);
        }
    }


    /** 
        @return true if there is something to pull up.
    */

    public static boolean hasMembersToMove(SourceClass sourceClass)
    {
        // is there any method?

        Collection declaredMethods = sourceClass.getDeclaredMethods();

        // Returns true as soon as one declared method or field exists.
        if (declaredMethods.size() > 0)
            return true;

        // is there any field?

        Collection declaredFields = sourceClass.getDeclaredFields();

        if (declaredFields.size() > 0)
            return true;
        
        return false;
    }


    /**
       @return a list of possible targets (super classes and interfaces)
       to pull up to.
    */

    static ArrayList getPossibleTargets(Context context,
                                         SourceClass sourceSourceClass)
    {
        // Walks all ancestors breadth-first, with the superclass queued before the interfaces at
        // each level. Null entries are skipped. The result lists nearer ancestors first. context
        // must be non-null.
        Workspace workspace = context.getWorkspace();
        Project project = context.getProject();
        ArrayList ret = new ArrayList();

        ArrayList parents = new ArrayList();

        // add super class (possibly null) and interfaces as parents.

        parents.add(sourceSourceClass.getSuperclass());
        // The list works as a queue: remove(0) takes the oldest entry.
        parents.addAll(sourceSourceClass.getInterfaces());

        while (!parents.isEmpty())
        {
            // get first parent.

            JavaType javaType = (JavaType) parents.remove(0);

            if (javaType != null)
            {
                // add first parent's super class and interfaces.

                parents.add(javaType.getSuperclass());
                // There is no visited set, so a type reachable by several paths is expanded each
                // time. The contains check below only keeps the result free of duplicates.
                parents.addAll(javaType.getInterfaces());
                
                // get parent class.

                JavaClass javaClass = javaType.getTypeErasure();
                
                if (javaClass != null)
                {
                    // A class without a source element yields null here, and isValidTarget rejects
                    // it.
                    SourceClass sourceClass = (SourceClass) javaClass.getSourceElement();
                    
                    if (isValidTarget(workspace, project, sourceClass))
                    {
                        // the source element is a source class.
                        
                        SourceElement sourceElement = javaClass.getSourceElement();

                        // before adding the parent class to the list of possible targets,
                        // make sure it isn't already in it
                        // (Java supports multiple inheritance of interfaces,
                        // so the same interfaces can be inherited more than once).

                        if (!ret.contains(sourceElement))
                            ret.add(sourceElement);
                    }
                }
            }
        }

        return ret;
    }

    
    /**
       @return true if the specified class is a valid target for pull up.
    */

    static boolean isValidTarget(Workspace workspace,
                                 Project project,
                                 SourceClass sourceClass)
    {
        // Returns false for null. Otherwise the class must be in the project's sources and
        // Util.canRefactor must accept it.
        boolean ret = false;

        if (sourceClass != null)
        {
            // make sure the super class is in the sources (not in the libraries).

            if (Util.isClassInSources(workspace, project, sourceClass))
            {
                // make sure the super class is writable.

                if (Util.canRefactor(sourceClass))
                    ret = true;
            }
        }
        
        return ret;
    }
}
