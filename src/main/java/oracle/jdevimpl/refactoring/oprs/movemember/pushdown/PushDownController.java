/*
 * Enables and runs the push-down-members refactoring for a Java class taken from the IDE context.
 * Both update and handleEvent look for the class in two ways: first the class at the current
 * element via ElementAt, and failing that the main class of the selected Java source node. update
 * only enables or disables the action, while handleEvent opens PushDownDialog through
 * whenPushDown. Once the dialog confirms a valid operation, the private whenPushDown copies the
 * chosen methods and fields into each subclass the dialog reports. It then removes them from the
 * source class or turns methods abstract, and commits all edits as one command carrying a
 * PushDownCriteria; any exception aborts the pending command instead.
 */
package oracle.jdevimpl.refactoring.oprs.movemember.pushdown;

import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

import oracle.ide.Context;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.model.Element;
import oracle.ide.model.Project;
import oracle.ide.util.BitField;
import oracle.javatools.parser.java.v2.SourceFactory;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.SourceBlock;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceClassBody;
import oracle.javatools.parser.java.v2.model.SourceFieldDeclaration;
import oracle.javatools.parser.java.v2.model.SourceFieldVariable;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceMember;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.model.JavaSourceNode;
import oracle.jdeveloper.refactoring.criteria.PushDownCriteria;
import oracle.jdeveloper.refactoring.model.ClassDescription;
import oracle.jdeveloper.refactoring.model.FieldDescription;
import oracle.jdeveloper.refactoring.model.MethodDescription;
import oracle.jdeveloper.refactoring.util.RefactoringCommandSupport;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.ElementAt;
import oracle.jdevimpl.refactoring.jotpatch.Patch;
import oracle.jdevimpl.refactoring.model.BasicOperation;
import oracle.jdevimpl.refactoring.oprs.movemember.MoveMemberMethodEntry;
import oracle.jdevimpl.refactoring.oprs.movemember.pullup.PullUpController;

public class PushDownController implements Controller {

    public PushDownController() {
    }
    
    /**
     * Enables the action only when the context has both a workspace and a project and a class
     * passes canPushDown; it always returns true, whether or not the action ends up enabled.
     */
    public boolean update(IdeAction action, Context context) {
        boolean canHandle = false;
        // check whether a workspace and a project are actually set
        if (context != null && context.getWorkspace() != null && context.getProject() != null) {
            SourceClass sourceClass = ElementAt.getSourceClassAt(context, false, false);
            if (sourceClass != null)
                canHandle = canPushDown(sourceClass);
            else {
                // Fallback when no class is found at the element: the main class of the selected
                // file is used only if Util.isClassInSources places it in the project's sources.
                Element element = context.getElement();
                if (element instanceof JavaSourceNode) {
                    JavaSourceNode javaSourceNode = (JavaSourceNode) element;
                    Project project = context.getProject();
                    JavaManager javaManager = JavaManager.getJavaManager(project);
                
                    SourceFile sourceFile = javaManager.getSourceFile(javaSourceNode.getURL());
                    if (sourceFile != null) {
                        SourceClass sourceSourceClass = Patch.getMainClass(sourceFile);
                        if (sourceSourceClass != null && Util.isClassInSources(context.getWorkspace(), project, sourceSourceClass))
                            canHandle = canPushDown(sourceSourceClass);
                    }
                }
            }
        }
        action.setEnabled(canHandle);
        return true;
    }
        
    /**
     * True only for a class that is neither an annotation nor anonymous, has members to move by
     * the same test pull up uses, and whose file URL passes Util.canRefactor; interfaces are not
     * excluded by this check.
     */
    public static boolean canPushDown(SourceClass sourceClass) {
        boolean ret = false;
        // push down is disabled on annotations
        if (!sourceClass.isAnnotation() && !sourceClass.isAnonymous())
            if (PullUpController.hasMembersToMove(sourceClass)) {
                SourceFile containingSourceFile = sourceClass.getOwningSourceFile();
                URL url = containingSourceFile.getURL();
                if (Util.canRefactor(url))
                    ret = true;
            }
        return ret;
    }
    
    /**
     * Uses the same two lookups as update, so the class acted on matches the one that enabled the
     * action; returns true even when no class is found and nothing is done.
     */
    public boolean handleEvent(IdeAction action, Context context) {
        SourceClass srcSourceClass = ElementAt.getSourceClassAt(context, false, false);
        if (srcSourceClass != null) {
            whenPushDown(context, srcSourceClass, (SourceMember)null);
        }
        else {
            // try other approach if the previous one fails
            Element element = context.getElement();
            if (element instanceof JavaSourceNode) {
                JavaSourceNode javaSourceNode = (JavaSourceNode) element;
                Project project = context.getProject();
                JavaManager javaManager = JavaManager.getJavaManager(project);
                SourceFile sourceFile = javaManager.getSourceFile(javaSourceNode.getURL());
                SourceClass sourceSourceClass = Patch.getMainClass(sourceFile);
                if (sourceSourceClass != null && Util.isClassInSources(context.getWorkspace(), project, sourceSourceClass))
                    whenPushDown(context, sourceSourceClass, (SourceMember)null);
            }
        }
        return true;
    }

    /**
     * Widens private or package-private access (as judged by Util.isPackagePrivate) to protected
     * and leaves other bits alone. For example, PRIVATE|STATIC (0x2|0x8 = 0xA) becomes
     * PROTECTED|STATIC (0x4|0x8 = 0xC), while a public member is returned unchanged. It is applied
     * to fields as well as methods.
     */
    private static int fixMethodModifiers(int modifiers)
    {
        // unset private modifiers
        if (BitField.isSet(modifiers, Modifier.PRIVATE) || Util.isPackagePrivate(modifiers))
        {
            modifiers = BitField.unset(modifiers, Modifier.PRIVATE);
            // and set protected
            modifiers = BitField.set(modifiers, Modifier.PROTECTED);
        }
        return modifiers;
    }
    
    /**
     * The refactoring runs only when init succeeds, the user confirms the dialog, and the dialog
     * still reports a valid operation; canClose clears that flag when the class has no subclasses.
     * Exceptions are printed rather than passed to the caller.
     */
    public static void whenPushDown(Context context, SourceClass sourceclass, SourceMember preselectedMember) {
        PushDownDialog pushDownDialog = new PushDownDialog(context, sourceclass);
        if (pushDownDialog.init())
            if (pushDownDialog.runDialog())
                if (pushDownDialog.isValidOperation())
                    try {
                        whenPushDown(context, sourceclass, pushDownDialog);
                    }               
                    catch (Exception e) {
                        e.printStackTrace();
                    }
    }

    /**
     * Does all copying before any removal, so each clone is taken from a source method that still
     * has its body. All edits are grouped under one RefactoringCommandSupport and are either
     * committed together or aborted together.
     */
    private static void whenPushDown(Context context, SourceClass srcSourceClass, PushDownDialog pushDownDialog) {
        RefactoringCommandSupport refactoringCommandSupport = new RefactoringCommandSupport();
        
        try {
            
            // get the selections:
            MoveMemberMethodEntry[] methodEntries = pushDownDialog.getPulledMethodEntries();
            SourceFieldVariable[] fields = pushDownDialog.getPulledFields();
            // Filled by the dialog's canClose. A field is skipped for a subclass when this list
            // contains the string subclass name, dot, field name, for example "Sub.count".
            ArrayList existingSubMembers = pushDownDialog.getExistingSubMembers();
            
            // copy these selections down to each of the classes:
            SourceClass[] subClasses = pushDownDialog.getSubClasses();
            for (int i = 0; i < subClasses.length; i++) {
                SourceClass subClass = subClasses[i];                
                
                // initialize source elements ans factory that will be used to copy the selected members to be pushed down:
                SourceClassBody targetBody = subClass.getSourceBody();
                SourceFile targetSourceFile = subClass.getOwningSourceFile();
                // Opens the transaction on the subclass's file before any of its members are
                // added, so those edits become part of the composite command; this happens once
                // per subclass.
                refactoringCommandSupport.beginTransaction(targetSourceFile); 
                SourceFactory targetFactory = targetSourceFile.getFactory();
                
                // copy the pulled up selections to this class:
                // a) methods:
                for (int j = 0; j < methodEntries.length; j++) {
                    MoveMemberMethodEntry methodEntry = methodEntries[j];
                    // A method is skipped for a subclass that already declares the same signature,
                    // so that subclass does not get a duplicate declaration.
                    SourceMethod srcMethod = methodEntry.getMethod();
                    // skip methods that already exist in the sub class
                    if (!methodExistsInSubClass(subClass, srcMethod)) {
                        // Only the clone receives the widened modifiers; the source method keeps
                        // its own, since it is later made abstract or removed.
                        int modifiers = srcMethod.getModifiers();
                        int fixedModifiers = fixMethodModifiers(modifiers);
                        modifiers = fixedModifiers;
                        // The clone is created for the target file and then appended to the
                        // subclass body.
                        SourceMethod targetMethod = (SourceMethod)srcMethod.cloneSelf(targetSourceFile);
                        targetMethod.setModifiers(modifiers);
                        targetMethod.addSelf(targetBody);
                    }
                }
                
                // b) fields:
                for (int j = 0; j < fields.length; j++) {
                    SourceFieldVariable sourceFieldVariable = fields[j];
                    // skip fields that already exist in the sub class
                    if (!existingSubMembers.contains(subClass.getName() + "." + sourceFieldVariable.getName())) {
                        int fixedModifiers = fixMethodModifiers(sourceFieldVariable.getModifiers());
                        SourceFieldVariable targetFieldVariable = (SourceFieldVariable)sourceFieldVariable.cloneSelf(targetSourceFile);
                        targetFieldVariable.setModifiers(fixedModifiers);
                        // The cloned variable is wrapped in a new declaration from the target
                        // file's factory, and it is that declaration which is added to the body.
                        SourceFieldDeclaration fieldDeclaration = targetFactory.createFieldDeclaration(targetFieldVariable);
                        fieldDeclaration.addSelf(targetBody);
                    }
                }

            }
            
            // removal phase...
            
            boolean introducedAbstractMethods = false;
            
            // 1. convert methods to abstract methods if corresponding table entry so indicates:
            for (int i = 0; i < methodEntries.length; i++) { 
                MoveMemberMethodEntry methodEntry = methodEntries[i];
                SourceMethod srcMethod = methodEntry.getMethod();
                // For an entry marked abstract, the declaration stays in the source class, loses
                // its block and gains ABSTRACT; a method that is already abstract is left
                // untouched. Every other method is removed entirely.
                refactoringCommandSupport.beginTransaction(srcMethod); 
                if (methodEntry.isAbstract()) {
                    // convert method (only when it's not currently abstract)
                    if (!srcMethod.isAbstract()) {
                        refactoringCommandSupport.beginTransaction(srcMethod); 
                        SourceBlock sourceBlock = srcMethod.getBlock();
                        sourceBlock.removeSelf();
                        srcMethod.addModifiers(Modifier.ABSTRACT);
                        // Set only when a concrete method actually lost its body. An
                        // abstract-marked entry that was already abstract leaves the flag false,
                        // so the class is not changed on its account.
                        introducedAbstractMethods = true;
                    }
                }
                else
                    // otherwise just remove it entirely:
                    srcMethod.removeSelf();
                    
            }
            
            // b) remove fields:
            for (int i = 0; i < fields.length; i++) {
                SourceFieldVariable sourceFieldVariable = fields[i];
                refactoringCommandSupport.beginTransaction(sourceFieldVariable);
                sourceFieldVariable.removeSelf();
            }

            // mark class as abstract if necessary:
            if (introducedAbstractMethods && !srcSourceClass.isAbstract()) {
                // The class becomes abstract only if a new abstract method was introduced and it
                // is not abstract already, since a concrete class cannot keep abstract methods.
                refactoringCommandSupport.beginTransaction(srcSourceClass);
                srcSourceClass.addModifiers(Modifier.ABSTRACT);
            }
            
            // -- now build the operation object for qualified outline/preview
            ClassDescription[] subclassDescriptions = new ClassDescription[subClasses.length];
            // Descriptions are built after the edits and feed the PushDownCriteria used for the
            // operation's outline and preview.
            for (int i = 0; i < subClasses.length; i++) {
                SourceClass subClass = subClasses[i];
                subclassDescriptions[i] = ClassDescription.createClassDescription(subClass);
            }

            MethodDescription[] methodDescriptions = new MethodDescription[methodEntries.length];
            // Parallel to methodDescriptions: abstractMethods[i] records whether
            // methodDescriptions[i] was kept as abstract rather than removed.
            boolean[] abstractMethods = new boolean[methodDescriptions.length];
            for (int i = 0; i < methodEntries.length; i++) {
                MoveMemberMethodEntry methodEntry = methodEntries[i];
                SourceMethod sourceMethod = methodEntry.getMethod();
                methodDescriptions[i] = new MethodDescription(sourceMethod);
                abstractMethods[i] = methodEntry.isAbstract();
            }

            FieldDescription[] fieldDescriptions = new FieldDescription[fields.length];
            for (int i = 0; i < fields.length; i++) {
                SourceFieldVariable sourceFieldVariable = fields[i];
                fieldDescriptions[i] = new FieldDescription(sourceFieldVariable);
            }

            PushDownCriteria criteria = 
                new PushDownCriteria(ClassDescription.createClassDescription(srcSourceClass),
                                     subclassDescriptions,
                                     methodDescriptions,
                                     abstractMethods, 
                                     fieldDescriptions);
            BasicOperation searchOperation = new BasicOperation(context, criteria);
            // The command is committed under the same resource string that the dialog uses as its
            // title.
            refactoringCommandSupport.setSearchOperation(searchOperation);
            
            // -- commit the composite command

            refactoringCommandSupport.commit(context, RefactoringArb.getString(219));

        }
        catch (Exception e) {
            e.printStackTrace();
            // Discards the pending transactions so a failure partway through, for example after
            // only some subclasses were edited, is not committed.
            refactoringCommandSupport.abort(); 
        }
    }

    // checks whether the sub class itself declares a method with the same signature
    private static boolean methodExistsInSubClass(SourceClass subClass, SourceMethod srcMethod) {
        // Looks up methods by name, then compares full signatures. A matching method only counts
        // when it is owned by the subclass itself; a match owned by another class, such as the
        // source class, still lets the copy be added.
        Collection<JavaMethod> methods = subClass.getMethods(srcMethod.getName());
        for (JavaMethod method : methods) {
            if (method.getSignature().equals(srcMethod.getSignature())) {
                if (subClass.equals(method.getOwningClass()))
                    return true;
            }
        }
        return false;
    }
    
}
