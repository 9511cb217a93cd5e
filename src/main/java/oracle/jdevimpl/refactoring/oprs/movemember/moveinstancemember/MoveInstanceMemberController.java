/*
 * Moves a non-abstract instance method of a refactorable class into the class of a field,
 * zero-argument getter or parameter that the user picks. It first gathers these candidates, warns
 * and stops when none exist or the method uses super or overrides another method, and otherwise
 * shows a dialog for the target, parameter name, delegate option and new method name. doMoveMember
 * then collects call sites across projects, opens transactions on the source and target files, and
 * uses SrcMethodVisitor to classify references in the body. createTargetSourceBlock rewrites those
 * references in the original block and clones it into the target class. The original then becomes
 * a delegating call or is removed with its callers redirected, and all edits commit or abort
 * together through one RefactoringCommandSupport.
 */
package oracle.jdevimpl.refactoring.oprs.movemember.moveinstancemember;

import java.awt.Component;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.dialogs.ProgressBar;
import oracle.ide.model.Project;
import oracle.ide.util.MultiMap;
import oracle.javatools.parser.java.v2.SourceFactory;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaField;
import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.JavaLocalVariable;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceBlock;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceClassBody;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFieldVariable;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceFormalParameterList;
import oracle.javatools.parser.java.v2.model.SourceLocalVariable;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceThrowsClause;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.javatools.parser.java.v2.model.expression.SourceAssignmentExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceDotExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceListExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceMethodCallExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceNewClassExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceSimpleNameExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceUnaryExpression;
import oracle.javatools.parser.java.v2.model.statement.SourceStatement;
import oracle.javatools.parser.java.v2.write.SourceTransaction;
import oracle.jdeveloper.java.util.SourceElementAsList;
import oracle.jdeveloper.refactoring.util.RefactoringCommandSupport;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.util.AbortedOperationException;
import oracle.jdevimpl.refactoring.util.FindMemberUsages;
import oracle.jdevimpl.refactoring.util.MemberAccess;
import oracle.jdevimpl.refactoring.util.Visitor;

/**
 * Controls Move Instance Member refactoring.  Show a dialog to allow the user to choose a target and parameters.
 */
public class MoveInstanceMemberController {

    /**
     * Title shared by the warning dialog, the progress bar and the committed command, loaded once
     * from the resource bundle.
     */
    private static final String OPR_TITLE = 
        RefactoringArb.getString(234);

    /**
     * True when the method is not abstract, its owning class has a source element and
     * Util.canRefactor accepts that class. Nothing is shown or edited. The candidate, super and
     * override checks only run in initiateMoveMember, so a true result can still end in a warning.
     */
    public static boolean canMoveMember(Context context, SourceMethod sourceMethod) {
        return handle(context, sourceMethod, false /* Do not actually do the work */);
    }

    /**
     * Same gate as canMoveMember, but the interactive move starts when it passes. The boolean
     * result is dropped, so a failed check does nothing visible.
     */
    public static void whenMoveMembers(Context context, SourceMethod sourceMethod) {
        handle(context, sourceMethod, true /* Do the work */);
    }

    /**
     * doit decides whether passing the checks also launches the dialog; the return value is
     * identical either way, so both entry points agree on what is movable.
     */
    private static boolean handle(Context context, SourceMethod sourceMethod, boolean doit) {
        boolean ret = false;

        // Determine whether the context is a SourceMethod and whether it can be moved.
        if (!sourceMethod.isAbstract()) {
            final JavaClass owningClass = sourceMethod.getOwningClass();
            if (owningClass != null) {
                // The cast assumes the owning class's source element is a SourceClass; a null
                // element ends the check with false rather than failing.
                final SourceClass sourceClass = (SourceClass)owningClass.getSourceElement();
                if (sourceClass != null && Util.canRefactor(sourceClass)) {
                    ret = true;
                    
                    // Handle the interaction with the user if requested.
                    if (doit) {
                        // Reached only after ret is already true, so the dialog never opens for an
                        // abstract method or a class canRefactor rejects.
                        initiateMoveMember(context, sourceClass, sourceMethod);
                    }
                }
            }                
        }
        return ret;
    }

    /**
     * Builds the candidate list, then picks at most one blocking message in a fixed priority: no
     * candidates first, then a super reference, then an overridden method. Any message ends in a
     * warning; otherwise the dialog drives the move.
     */
    private static void initiateMoveMember(Context context, SourceClass owningSourceClass, SourceMethod sourceMethod) {
        String message = null;

        // Get methods and fields to be presented as possible move to sources.
        final ArrayList dataSources = new ArrayList();
        // Candidates are appended as fields, then getters, then parameters, and the list mixes
        // SourceFieldVariable, JavaMethod and parameter source elements; the dialog receives it as
        // is.
        dataSources.addAll(getAvailableFields(owningSourceClass));
        dataSources.addAll(getAvailableGetters(owningSourceClass));
        // Include parameters as well.
        dataSources.addAll(getAvailableParameters(sourceMethod));
        
        if (dataSources.isEmpty()) {
            // There are no possible types of target.
            message = RefactoringArb.getString(235);
        } else if (referencesSuper(sourceMethod)) {
            // super binds to the superclass of the class that encloses the code, so a copied body
            // would call into a different superclass after the move.
            message = RefactoringArb.getString(237);
        } else {
            // The method must not override another method.
            final Collection overriddenMethods = sourceMethod.getOverriddenMethods();
            if (!overriddenMethods.isEmpty()) {
                // Only the first element of the overridden-method collection is named in the
                // message; which one comes first follows that collection's iteration order.
                final JavaMethod firstMethod = (JavaMethod)overriddenMethods.toArray()[0];
                message = 
                        MessageFormat.format(RefactoringArb.getString(238),
                                             Util.getFullMethodName(firstMethod, true, true, false));
            }
        }
        
        if (message == null) {
            // Initialize the name of the method parameter to be used to access the object currently used.
            String defaultParamName;
            if (!owningSourceClass.isAnonymous()) {
                final String paramClassName = owningSourceClass.getName();
                // The class's simple name with its first character lowercased, e.g. "OrderLine"
                // gives "orderLine". charAt(0) relies on a non-anonymous class having a non-empty
                // name.
                defaultParamName = Character.toLowerCase(paramClassName.charAt(0)) + paramClassName.substring(1);
            } else {            
                // An anonymous class has no name to derive from, so the fixed name "p" is offered
                // instead.
                defaultParamName = "p";
            }
            
            // Let the user pick a variable of choice as the target.
            MoveInstanceMemberDialog dialog = new MoveInstanceMemberDialog(context, dataSources, defaultParamName, sourceMethod);
            // When runDialog returns false nothing further happens; no transaction has been
            // started yet, so cancelling leaves every file untouched.
            if (dialog.runDialog()) {
                final String paramName = dialog.getParamName();
                final MoveInstanceDataSource selectedData = dialog.getSelectedData();
                final boolean useDelegate = dialog.isUseDelegate();
                final String targetMethodName = dialog.getMethodName();
                          
                doMoveMember(context, sourceMethod, paramName, selectedData, useDelegate, targetMethodName);
            }
        } else {
            // The warning is modal and parented to the IDE main window; no transaction was begun
            // on this path.
            JOptionPane.showMessageDialog(Ide.getMainWindow(), message, OPR_TITLE, JOptionPane.WARNING_MESSAGE);
        }
    }
    
    /**
     * Return a list of SourceFieldVariables that are acceptable targets.  Do not include fields with "primitive"
     * types, as those can't possibly have the specified method
     * @param owningSourceClass
     * @return ArrayList
     */
    private static ArrayList getAvailableFields(SourceClass owningSourceClass) {
        // Scans only the fields declared in this class, not inherited ones. A field is kept when
        // its resolved type passes isUsableType, that type's class passes Util.canRefactor, and
        // the field has a source element. An unresolved type or a missing source element drops the
        // field silently.
        final ArrayList availableFields = new ArrayList();

        final Collection declaredFields = owningSourceClass.getDeclaredFields();
        for (final Iterator iterator = declaredFields.iterator(); iterator.hasNext(); ) {
            // Ideally, only consider fields that can be touched and not *additionally* hidden.
            final JavaField javaField = (JavaField)iterator.next();
            final JavaType resolvedType = javaField.getResolvedType();
            if (resolvedType != null && isUsableType(resolvedType)) {
                // The cast relies on isUsableType having already excluded primitives, arrays,
                // interfaces, enums and annotations, leaving class types.
                final SourceClass fieldClass = (SourceClass)resolvedType.getSourceElement();
                if (Util.canRefactor(fieldClass)) {
                    final SourceFieldVariable sourceFieldVariable = (SourceFieldVariable)javaField.getSourceElement();
                    if (sourceFieldVariable != null) {
                        availableFields.add(sourceFieldVariable);
                    }
                }
            }
        }        
        return availableFields;
    }
    
    /**
     * Create a list of JavaMethods that are getters.  Avoid ones that *could* (if called) change the state of objects.
     * Thus, a method must not modify any fields, static or not.  It must not call any methods either as one of them
     * might modify the state (thus making the method indirectly update state).
     * 
     * Also, make sure that the return type is acceptable.
     *  
     * @param owningSourceClass
     * @return ArrayList available methods, ideally, getters
     */
    private static ArrayList getAvailableGetters(SourceClass owningSourceClass) {
        // Keeps declared methods that take no parameters, return a usable and refactorable class
        // type, and pass isConstMethod. Unlike getAvailableFields, the list holds JavaMethod
        // objects rather than their source elements.
        final ArrayList javaMethods = new ArrayList();

        final Collection declaredMethods = owningSourceClass.getDeclaredMethods();
        for (final Iterator iterator = declaredMethods.iterator(); iterator.hasNext(); ) {
            final JavaMethod javaMethod = (JavaMethod)iterator.next();
            // Any parameter disqualifies a method, so getLine(int) is never offered even if its
            // body is read-only.
            if (javaMethod.getParameters().isEmpty()) {
                final JavaType returnType = javaMethod.getReturnType();
                
                // Make sure that the target type is acceptable.
                if (returnType != null && isUsableType(returnType)) {
                    final SourceClass targetSourceClass = (SourceClass)returnType.getSourceElement();
                    if (Util.canRefactor(targetSourceClass)) {
                        
                        // Make sure that the method is not one that can modify fields.
                        final SourceMethod sourceMethod = (SourceMethod)javaMethod.getSourceElement();
                        // A method without a source element has no body to inspect and is
                        // therefore excluded rather than assumed side-effect free.
                        if (sourceMethod != null && isConstMethod(sourceMethod)) {
                            javaMethods.add(javaMethod);
                        }
                    }
                }
            }
        }        
        return javaMethods;
    }

    /**
     * Walks the whole method with an anonymous Visitor and returns true only when no handler
     * called cancel(). A body such as "return total;" passes; "return compute();" fails at the
     * method call, and "count++;" fails at the unary operator check.
     */
    private static boolean isConstMethod(SourceMethod sourceMethod) {
        final Visitor visitor = new Visitor() {
            // An assignment passes only when its left operand exists, resolves, and has an element
            // kind other than 5. A missing operand or an unresolved target cancels, so doubtful
            // assignments reject the method.
            protected void whenEnterAssignmentExpression(SourceAssignmentExpression sourceAssignmentExpression) {
                // The only assignments that we care about are those to fields.
                boolean isOk = false;
                final SourceExpression firstOperand = sourceAssignmentExpression.getFirstOperand();
                if (firstOperand != null) {
                    final JavaHasType resolvedObject = firstOperand.getResolvedObject();
                    if (resolvedObject != null) {
                        final int elementKind = resolvedObject.getElementKind();
                        if (elementKind != 5) {
                            isOk = true;
                        }
                    }
                }
                // One cancel is enough; the result is read from isCanceled() only after visit()
                // returns.
                if (!isOk) {
                    cancel();
                }
            }

            protected void whenEnterUnaryExpression(SourceUnaryExpression sourceUnaryExpression) {
                final int operatorCode = sourceUnaryExpression.getOperatorCode();
                // Only the four listed operator codes cancel; every other unary operator leaves
                // the method acceptable.
                switch (operatorCode) {
                case 45:
                case 46:
                case 47:
                case 48:
                    // Increment and decrement operators update state, so just forget it.
                    cancel();
                    break;
                }
            }

            // Every call cancels, even a call to another getter that would itself pass, so getters
            // that delegate to other methods are never offered.
            protected void whenEnterMethodCallExpression(SourceMethodCallExpression sourceMethodCallExpression) {
                // Not yet known whether it can be considered okay.
                cancel();
            }
        };
        visitor.visit(sourceMethod);
        return !visitor.isCanceled();
    }

    /**
     * Keeps parameters of the method being moved whose resolved type passes isUsableType and whose
     * type's source element passes Util.canRefactor, adding each parameter's source element to the
     * list.
     */
    private static ArrayList getAvailableParameters(SourceMethod sourceMethod) {
        final ArrayList sourceLocalVariables = new ArrayList();
        final Collection parameters = sourceMethod.getParameters();
        for (final Iterator iterator = parameters.iterator(); iterator.hasNext(); ) {
            final JavaLocalVariable javaLocalVariable = (JavaLocalVariable)iterator.next();
            final JavaType resolvedType = javaLocalVariable.getResolvedType();
            if (resolvedType != null && isUsableType(resolvedType)) {
                // Unlike the field and getter scans, the source element is not cast to SourceClass
                // here; canRefactor receives it as a plain SourceElement.
                final SourceElement paramClass = resolvedType.getSourceElement();
                if (Util.canRefactor(paramClass)) {
                    sourceLocalVariables.add(javaLocalVariable.getSourceElement());
                }
            }
        }
        return sourceLocalVariables;
    }
    
    /**
     * Return whether the method references la super.
     * @param sourceMethod
     * @return whether the method references la super.
     */
    private static boolean referencesSuper(SourceMethod sourceMethod) {
        // Lists the method's elements of the single kind code in the array and treats each as a
        // simple name; the first one named "super" ends the scan with true, so "return
        // super.toString();" blocks the move.
        final List list = SourceElementAsList.asList(sourceMethod, new int[] {57});
        for (int i = 0; i < list.size(); i++) {
            final SourceSimpleNameExpression sourceSimpleNameExpression = (SourceSimpleNameExpression)list.get(i);
            if ("super".equals(sourceSimpleNameExpression.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Screens candidate types: primitives, arrays, interfaces, deprecated types, enums,
     * non-exported or hidden types and annotations are rejected, and so is a type named "void". A
     * getter returning void therefore never qualifies, and later code can cast the surviving
     * type's source element to SourceClass.
     */
    private static boolean isUsableType(JavaType resolvedType) {
        if (    resolvedType.isPrimitive() ||
                resolvedType.isArray() || 
                resolvedType.isInterface() ||
                resolvedType.isDeprecated() ||
                resolvedType.isEnum() ||
                !resolvedType.isExported() ||
                resolvedType.isHidden() ||
                resolvedType.isAnnotation()){
            return false;
        }
        if ("void".equals(resolvedType.getName())) {
            return false;
        }
        return true;
    }

    /**
     * The order of steps matters. Usages are collected before any edit so they point at the
     * original method; the source and target transactions open before access modifiers change; the
     * visitor classifies references before createTargetSourceBlock rewrites them; and the original
     * method is changed only after the new one is attached. Any exception aborts every transaction
     * together.
     */
    private static void doMoveMember(Context context, SourceMethod sourceMethod, 
                                     String paramName, 
                                     MoveInstanceDataSource selectedData,
                                     boolean useDelegate,
                                     String targetMethodName) {
        // Find all of the callers of the source method.
        final MultiMap sourceInvokeExpressions = getUsages(context, sourceMethod);

        final JavaClass srcOwingClass = sourceMethod.getOwningClass();
        final SourceClass srcSourceClass = (SourceClass)srcOwingClass.getSourceElement();
        final SourceFile srcSourceFile = srcSourceClass.getOwningSourceFile();
        
        final JavaType resolvedType = selectedData.getJavaType();
        // The cast relies on the candidate screening, which only kept types whose source element
        // can be refactored.
        final SourceClass targetSourceClass = (SourceClass)resolvedType.getSourceElement();
        final SourceFile targetSourceFile = targetSourceClass.getOwningSourceFile();
        
        final SourceFactory srcFactory = srcSourceFile.getFactory();
        final SourceFactory targetFactory = targetSourceFile.getFactory();

        final RefactoringCommandSupport refactoringCommandSupport = new RefactoringCommandSupport();

        // We'll put everything in a big try-catch block to allow the user to cancel out of this.
        try {
            // Start all of the transactions to ensure that they all succeed or fail together.
            refactoringCommandSupport.beginTransaction(srcSourceFile);
            refactoringCommandSupport.beginTransaction(targetSourceFile);
            
            // Adjust access modifiers for the target class; abort if that is not possible.
            if (!MemberAccess.updateAccessModifiers(refactoringCommandSupport, sourceMethod, targetSourceClass)) {
                throw new AbortedOperationException();
            }

            // The visitor only records nodes; nothing in the source tree changes until
            // createTargetSourceBlock applies its lists.
            final SrcMethodVisitor references = getReferences(selectedData, sourceMethod);
            // True when the body uses this, another source field, an unqualified instance call or
            // an inner class creation; the moved method then needs a parameter pointing back at
            // the original object.
            final boolean needsAdditionalParam = references.needsAdditionalParam();

            // Create the method in the target class.
            final SourceTypeReference targetReturnSourceType = 
                    Util.createSourceType(sourceMethod.getSourceReturnType(), targetSourceFile);
            final SourceFormalParameterList sourceFormalParameterList = sourceMethod.getFormalParameterList();
            // The parameter list is cloned into the target file, so the original list stays with
            // the source method, which may keep its signature as a delegate.
            final SourceFormalParameterList targetFormalParameterList = 
                    (SourceFormalParameterList)sourceFormalParameterList.cloneSelf(targetSourceFile);
            
            // Get the back reference.
            if (needsAdditionalParam) {
                final String qualifiedName = srcOwingClass.getQualifiedName();
                final SourceTypeReference sourceType = targetFactory.createType(qualifiedName);
                final SourceLocalVariable srcParam = 
                        targetFactory.createLocalVariable(sourceType, 
                                                          paramName /* name of local variable */);
                srcParam.addSelf(targetFormalParameterList);
            }
            
            // Copy the throws clause into the target file.
            final SourceThrowsClause targetThrowsClause = sourceMethod.getThrowsClause() == null ? null :
                    (SourceThrowsClause)sourceMethod.getThrowsClause().cloneSelf(targetSourceFile);
            
            // Create the srcSourceBlock for the target method.
            final SourceBlock targetSourceBlock = 
                    createTargetSourceBlock(refactoringCommandSupport, 
                                            references, sourceMethod, paramName, targetSourceFile);
            
            // Use the clones to hang off the new SourceMethod.
            final SourceMethod targetSourceMethod = 
                selectedData.createMethod(targetFactory,
                                          targetReturnSourceType,
                                          targetMethodName,
                                          targetFormalParameterList, 
                                          targetThrowsClause,
                                          targetSourceBlock);
            // Modifiers are copied verbatim from the source method onto the new one.
            targetSourceMethod.setModifiers(sourceMethod.getModifiers());

            // Add the cloned method to the target class body.
            final SourceClassBody targetClassBody = targetSourceClass.getSourceBody();
            targetSourceMethod.addSelf(targetClassBody);
            
            // Destroy or fix up the original method using fields in the source context.
            if (useDelegate) {
                // The original keeps its signature, but its body becomes one call built by
                // createDelegate, e.g. int total() becomes { return <delegate call>; }, while a
                // void method gets an expression statement instead of a return.
                final SourceBlock newSrcBlock = srcFactory.createBlock();
                final SourceMethodCallExpression methodCall = 
                        selectedData.createDelegate(srcFactory, references, 
                                                    sourceMethod, targetMethodName, 
                                                    needsAdditionalParam);
                
                final SourceStatement statement;
                // Chosen by the return type's name, so only the literal keyword void selects the
                // expression statement.
                if ("void".equals(sourceMethod.getSourceReturnType().getName())) {
                    statement = srcFactory.createExpressionStatement(methodCall);
                } else {                        
                    statement = srcFactory.createReturnStatement(methodCall);
                }
                
                statement.addSelf(newSrcBlock);
                sourceMethod.getBlock().replaceSelf(newSrcBlock);
            } else {
                // Destroy the original method.
                sourceMethod.removeSelf();
                
                // Change all of the sites to call the new method with appropriate parameter.
                final HashSet handledUrls = new HashSet();
                final Set projects = sourceInvokeExpressions.keySet();
                for (final Iterator iterator = projects.iterator(); iterator.hasNext(); ) {
                    final Project project = (Project)iterator.next();
                    // Each list was created with getOrCreate in getUsages, so a project with no
                    // callers yields an empty list and the call does nothing for it.
                    final List thisInvokeExpressions = (List)sourceInvokeExpressions.get(project);
                    replaceCallers(handledUrls, needsAdditionalParam, 
                                       thisInvokeExpressions, refactoringCommandSupport, 
                                       selectedData, targetMethodName);
                }
            }   
            
            // Commit all changes around the transactions.
            refactoringCommandSupport.commit(context, OPR_TITLE);
        } catch (AbortedOperationException e) {
            // Whoops...abort the amalgamated transaction (to remove it from the transaction queue).
            refactoringCommandSupport.abort();
        } catch (Exception e) {
            // Any unexpected failure is printed and then aborted, which discards edits already
            // made in the source, target and caller files as one unit.
            e.printStackTrace();
            refactoringCommandSupport.abort();
        }                                 
    }

    /**
     * A local Runnable owns the progress bar and the result map. start() hands itself to the
     * progress bar and then returns the same map instance that run() fills, one entry per project
     * searched.
     */
    private static MultiMap getUsages(final Context context, final SourceMethod sourceMethod) {
        class MyRunnable implements Runnable {
            ProgressBar _progressBar;

            final MultiMap _sourceInvokeExpressions = new MultiMap();

            public MyRunnable(Component parent) {
                _progressBar = new ProgressBar(parent, OPR_TITLE, this, false);
            }
    
            public MultiMap start() {
                _progressBar.start(RefactoringArb.getString(239), "");
                return _sourceInvokeExpressions;
            }
    
            /**
             * Searches every project in the set Util.getDependentProjects returns for the project
             * that holds the method's file, with one fresh FindMemberUsages per project.
             */
            public void run() {
                final Project definingProject = 
                        Util.getDefiningProject(context, sourceMethod.getOwningSourceFile().getURL());
                final HashSet dependentProjects = Util.getDependentProjects(context.getWorkspace(), definingProject);
                int progress = 0;
                // The percentage uses the count before the increment, so four projects report 0,
                // 25, 50 and 75. An empty set skips the loop, so the division never runs with a
                // zero total.
                int totalProgress = dependentProjects.size();
                for (final Iterator iterator = dependentProjects.iterator(); iterator.hasNext();) {
                    final Project project = (Project)iterator.next();
                    _progressBar.updateProgress(100 * progress++ /* Progress */ /totalProgress, 
                                                RefactoringArb.getString(240), 
                                                project.getShortLabel());
                    // The listener gets null for its first and third lists and only fills the
                    // invocation list, which is the list stored in the map for this project.
                    final List thisInvokeExpressions = _sourceInvokeExpressions.getOrCreate(project);
                    final FindMemberUsages findMemberUsages = new FindMemberUsages(sourceMethod);
                    findMemberUsages.findMemberUsages(project, 
                                                      new FindMemberUsages.FillListsUsageListener(   null, 
                                                                                                     thisInvokeExpressions, 
                                                                                                     null));
                }
                _progressBar.setDoneStatus();
            }
        };
        
        final MyRunnable myRunnable = new MyRunnable(Ide.getMainWindow());
        return myRunnable.start(); 
    }

    /**
     * Redirects the call sites of the moved method to the target method.  Each source file's transaction
     * is begun only once.
     * @param handledUrls
     * @param needsAdditionalParam
     * @param sourceInvokeExpressions
     * @param refactoringCommandSupport
     * @param selectedField
     * @param targetMethodName
     */
    private static void replaceCallers(HashSet handledUrls,
                                       boolean needsAdditionalParam,
                                       List sourceInvokeExpressions, 
                                       RefactoringCommandSupport refactoringCommandSupport,
                                       MoveInstanceDataSource selectedField,
                                       String targetMethodName) {
        // Each entry is cast to SourceMethodCallExpression, so the usage lists must hold only
        // method calls. The file's transaction is begun before its first call is edited.
        for (int i = 0; i < sourceInvokeExpressions.size(); i++) {
            final SourceMethodCallExpression sourceMethodCallExpression = 
                (SourceMethodCallExpression)sourceInvokeExpressions.get(i);
            final SourceFile owningSourceFile = sourceMethodCallExpression.getOwningSourceFile();
            final URL url = owningSourceFile.getURL();
            if (!handledUrls.contains(url)) {
                handledUrls.add(url);
                
                refactoringCommandSupport.beginTransaction(owningSourceFile);
            }
            final SourceFactory factory = owningSourceFile.getFactory();
                              
            // transformMethodCall reshapes the receiver and arguments first, then the name
            // changes, e.g. a call to total() becomes a call to targetMethodName with whatever
            // receiver and arguments the data source produced.
            selectedField.transformMethodCall(factory, needsAdditionalParam, sourceMethodCallExpression);
            sourceMethodCallExpression.setName(targetMethodName);
        }
    }

    /**
     * Applies the visitor's lists to the original block in a fixed sequence and then clones it
     * into the target file. The recorded nodes belong to the original tree, so the edits must
     * happen before cloneSelf; cloning first would leave the clone unchanged.
     */
    private static SourceBlock createTargetSourceBlock(RefactoringCommandSupport refactoringCommandSupport,
                                                       SrcMethodVisitor references,
                                                       SourceMethod sourceMethod,
                                                       String paramName,
                                                       SourceFile targetSourceFile) {
        final SourceBlock srcBlock = sourceMethod.getBlock();
                
        // Build up a collection of fields that are declared in current(?) context.  Foolishly use string names for now.
        final HashSet knownFieldNames = new HashSet();
        final JavaClass srcOwingClass = sourceMethod.getOwningClass();
        final SourceClass srcSourceClass = (SourceClass)srcOwingClass.getSourceElement();
        final SourceFile srcSourceFile = srcSourceClass.getOwningSourceFile();

        final Collection srcFields = srcSourceClass.getFields();
        for (final Iterator iterator = srcFields.iterator(); iterator.hasNext(); ) {
            final JavaField javaField = (JavaField)iterator.next();
            final String fieldName = javaField.getName();
            knownFieldNames.add(fieldName);
        }
        
        final ArrayList replaceWithParam = references.getReplaceWithParam();
        final ArrayList dotExpressWithParam = references.getDotExpressWithParam();
        final ArrayList lhsMethodCallWithParam = references.getLhsMethodCallWithParam();
        final ArrayList newInnerClass = references.getNewInnerClass();
        final ArrayList classRefMethod = references.getClassRefMethod();
        final ArrayList classRefInner = references.getClassRefInner();
        final ArrayList unrefMethodCall = references.getUnrefMethodCall();
        final ArrayList unrefDotExpr = references.getUnrefDotExpr();
        final ArrayList replaceWithThis = references.getReplaceWithThis();
        
        // Replacement nodes come from the source file's factory because they are inserted into the
        // source tree before the clone is taken.
        final SourceFactory srcFactory = srcSourceClass.getOwningSourceFile().getFactory();
        // Rewrite the source block in place before cloning it:
        //    this -> p
        //    f -> p.f
        //    meth(...) -> p.meth(...)
        //    new Inner() -> p.new Inner()
        //    staticMeth() -> SrcClass.staticMeth()
        //    SrcClass.Inner -> fully-qualified name
        //    target.meth(...) -> meth(...)
        //    target.f -> f
        //    target -> this
        for (int i = 0; i < replaceWithParam.size(); i++) {
            final SourceSimpleNameExpression sourceSimpleNameExpression = 
                (SourceSimpleNameExpression)replaceWithParam.get(i);
            final SourceSimpleNameExpression paramAccess = 
                srcFactory.createSimpleNameExpression(paramName);
            sourceSimpleNameExpression.replaceSelf(paramAccess);
        }
        // A reference to a field of the source class is wrapped in a dot expression, e.g. rate
        // becomes order.rate when paramName is "order".
        for (int i = 0; i < dotExpressWithParam.size(); i++) {
            final SourceSimpleNameExpression sourceSimpleNameExpression = 
                (SourceSimpleNameExpression)dotExpressWithParam.get(i);

            final SourceSimpleNameExpression paramAccess = 
                srcFactory.createSimpleNameExpression(paramName);
            final SourceDotExpression dotExpression = 
                srcFactory.createDotReference(paramAccess, sourceSimpleNameExpression.getName());
            sourceSimpleNameExpression.replaceSelf(dotExpression);
        }
        // Unqualified and this-qualified instance calls get the parameter as receiver, so both
        // recalc() and this.recalc() become order.recalc().
        for (int i = 0; i < lhsMethodCallWithParam.size(); i++) {
            final SourceMethodCallExpression sourceMethodCallExpression = 
                (SourceMethodCallExpression)lhsMethodCallWithParam.get(i);
            final SourceSimpleNameExpression paramAccess = srcFactory.createSimpleNameExpression(paramName);
            sourceMethodCallExpression.setLhsOperand(paramAccess);
        }
        // Creation of a non-static inner class of the source class gets the parameter as outer
        // instance, e.g. new Line() becomes order.new Line().
        for (int i = 0; i < newInnerClass.size(); i++) {
            final SourceNewClassExpression sourceClassCreatorExpression = 
                (SourceNewClassExpression)newInnerClass.get(i);
            final SourceSimpleNameExpression paramAccess = srcFactory.createSimpleNameExpression(paramName);
            sourceClassCreatorExpression.setLhsOperand(paramAccess);
        }
        for (int i = 0; i < classRefMethod.size(); i++) {
            final SourceMethodCallExpression sourceMethodCallExpression = 
                (SourceMethodCallExpression)classRefMethod.get(i);
            // The qualified class name is stored as a simple name expression used as receiver,
            // e.g. helper() becomes pkg.Order.helper().
            final SourceSimpleNameExpression simpleNameExpression = 
                srcFactory.createSimpleNameExpression(srcOwingClass.getQualifiedName());
            sourceMethodCallExpression.setLhsOperand(simpleNameExpression);
        }
        for (int i = 0; i < classRefInner.size(); i++) {
            // Each entry is a two-element array of the type reference and its qualified name, as
            // whenEnterTypeRef builds it.
            final Object[] pair = (Object[])classRefInner.get(i);
            final SourceTypeReference sourceType = (SourceTypeReference)pair[0];
            final String fqName = (String)pair[1];
            final SourceTypeReference fqType = srcFactory.createType(fqName);
            sourceType.replaceSelf(fqType);
        }
        
        for (int i = 0; i < unrefMethodCall.size(); i++) {
            final SourceExpression sourceExpression = (SourceExpression)unrefMethodCall.get(i);
            // Removes the receiver that matched the selected data, leaving an unqualified call
            // that resolves against the target class, e.g. customer.getName() becomes getName().
            sourceExpression.removeSelf();
        }
        
        for (int i = 0; i < unrefDotExpr.size(); i++) {
            final SourceDotExpression dotExpression = (SourceDotExpression)unrefDotExpr.get(i);

            final String fieldName = dotExpression.getName();
            final SourceSimpleNameExpression simpleNameExpression = 
                srcFactory.createSimpleNameExpression(fieldName);
            // A field access through the selected data keeps only the field name, e.g.
            // customer.name becomes name.
            dotExpression.replaceSelf(simpleNameExpression);
        }
        
        for (int i = 0; i < replaceWithThis.size(); i++) {
            final SourceSimpleNameExpression sourceSimpleNameExpression = 
                (SourceSimpleNameExpression)replaceWithThis.get(i);
            // Names recorded as the selected data itself become this, since the code will run
            // inside the target object.
            final SourceSimpleNameExpression thisAccess = srcFactory.createSimpleNameExpression("this");
            sourceSimpleNameExpression.replaceSelf(thisAccess);
        }

        // The source file's transaction is fetched through beginTransaction again, and a savepoint
        // is set on it after all rewrites and before cloning.
        final SourceTransaction sourceTransaction = refactoringCommandSupport.beginTransaction(srcSourceFile);
        sourceTransaction.savepoint();
        
        // Clone the rewritten block into the target file.
        return (SourceBlock)srcBlock.cloneSelf(targetSourceFile);
    }

    /**
     * Collect the references in the method body that need to be rewritten when the method is moved.
     */
    static SrcMethodVisitor getReferences(MoveInstanceDataSource selectedData, SourceMethod sourceMethod) {
        // Build up a collection of fields that are declared in current(?) context.  Foolishly use string names for now.
        final HashSet knownFieldNames = new HashSet();
        // Field names are collected as plain strings from getFields; the visitor checks names
        // against this set first and then filters by element kind, so a local variable sharing a
        // field's name is not treated as a field.
        final JavaClass srcOwingClass = sourceMethod.getOwningClass();
        final SourceClass srcSourceClass = (SourceClass)srcOwingClass.getSourceElement();

        final Collection srcFields = srcSourceClass.getFields();
        for (final Iterator iterator = srcFields.iterator(); iterator.hasNext(); ) {
            final JavaField javaField = (JavaField)iterator.next();
            final String fieldName = javaField.getName();
            knownFieldNames.add(fieldName);
        }
        
        final SrcMethodVisitor srcMethodVisitor = new SrcMethodVisitor(selectedData, srcSourceClass, knownFieldNames);
        // Only the block is visited, not the signature, so parameter and return type references
        // are never added to the type-reference list.
        srcMethodVisitor.visit(sourceMethod.getBlock());
        
        return srcMethodVisitor;
    }

    /**
     * Sorts nodes of the method body into nine lists, each matching one rewrite in
     * createTargetSourceBlock. skipChildren stops a node whose subtree will be replaced or removed
     * from also being recorded by another handler.
     */
    static class SrcMethodVisitor extends Visitor {
        private final MoveInstanceDataSource _selectedData; 
        /**
         * Compared with equals against JavaClass values in the inner-class and type-reference
         * checks.
         */
        private SourceClass _sourceClass;
        private final HashSet _knownFieldNames;
        
        // The following data structures need specific mutations after a transform. 
        private final ArrayList _lhsMethodCallWithParam = new ArrayList();
        private final ArrayList _newInnerClass = new ArrayList();
        private final ArrayList _classRefMethod = new ArrayList();
        private final ArrayList _classRefInner = new ArrayList();
        private final ArrayList _unrefMethodCall = new ArrayList();
        private final ArrayList _unrefDotExpr = new ArrayList();
        private final ArrayList _replaceWithParam = new ArrayList();
        private final ArrayList _replaceWithThis = new ArrayList();
        private final ArrayList _dotExpressWithParam = new ArrayList();

        public SrcMethodVisitor(MoveInstanceDataSource selectedData, SourceClass srcSourceClass, HashSet knownFieldNames) {
            _selectedData = selectedData;
            _sourceClass = srcSourceClass;
            _knownFieldNames = knownFieldNames;
        }

        /**
         * Unqualified or this-qualified calls go to _classRefMethod when static or unresolved,
         * else to _lhsMethodCallWithParam. A call whose receiver matches the selected data records
         * only that receiver for removal. Its arguments are visited explicitly and the rest
         * skipped, so the receiver is not also caught by the dot or simple-name handlers. Other
         * qualified calls are traversed normally.
         */
        protected void whenEnterMethodCallExpression(SourceMethodCallExpression sourceMethodCallExpression) {
            final SourceExpression lhsOperand = sourceMethodCallExpression.getLhsOperand();
            if (lhsOperand == null || "this".equals(lhsOperand.getText())) {
                final JavaMethod resolvedMethod = sourceMethodCallExpression.getResolvedMethod();
                // An unresolved method is treated as static, so it is qualified with the source
                // class name rather than with the parameter.
                final boolean isStatic = resolvedMethod == null || resolvedMethod.isStatic(); 
                if (isStatic) {
                    // Might be clean with a simple semantic hint.
                    _classRefMethod.add(sourceMethodCallExpression);
                } else {
                    // Might be clean with a simple semantic hint.
                    _lhsMethodCallWithParam.add(sourceMethodCallExpression);
                }
            } else {
                if (_selectedData.matches(lhsOperand)) {
                    _unrefMethodCall.add(lhsOperand);
                    visitChildren(sourceMethodCallExpression.getArgumentList());
                    skipChildren();
                }
            }
        }

        /**
         * Records only creations with no outer instance, or this as outer instance, of a
         * non-static class declared directly in the source class. The arguments are visited
         * explicitly and the rest skipped, so the created class's type reference is not also made
         * fully qualified.
         */
        protected void whenEnterClassCreatorExpression(SourceNewClassExpression sourceClassCreatorExpression) {
            final SourceExpression lhsOperand = sourceClassCreatorExpression.getLhsOperand();
            if (lhsOperand == null || "this".equals(lhsOperand.getText())) {
                final JavaMethod resolvedMethod = sourceClassCreatorExpression.getResolvedMethod();
                if (resolvedMethod != null) {
                    final JavaClass ctorClass = resolvedMethod.getOwningClass();
                    if (ctorClass != null) {
                        final JavaClass ctorOwningOwningClass = ctorClass.getOwningClass();
                        if (ctorOwningOwningClass != null) {
                            if (_sourceClass.equals(ctorOwningOwningClass) && !ctorClass.isStatic()) {
                                // Already clean for an inner class.  However, there are some arguments that may
                                // need to be fixed.
                                final SourceListExpression argumentList = sourceClassCreatorExpression.getArgumentList();
                                visitChildren(argumentList);
                                skipChildren();
                                _newInnerClass.add(sourceClassCreatorExpression);
                            }
                        }
                    }
                }
            }
        }

        /**
         * A dot expression whose left side matches the selected data is recorded whole and its
         * children skipped, so the matching name is not also sent to _replaceWithThis.
         */
        protected void whenEnterDotExpression(SourceDotExpression sourceDotExpression) {
            final SourceExpression lhsOperand = sourceDotExpression.getLhsOperand();
            if (_selectedData.matches(lhsOperand)) {
                _unrefDotExpr.add(sourceDotExpression);
                skipChildren();
            }
        }
        
        /**
         * Checks run in a fixed precedence: the name this first, then a known field name, then a
         * match with the selected data. A field name that is not of element kind 5 is left
         * unchanged, even if it matches the selected data.
         */
        protected void whenEnterSimpleNameExpression(SourceSimpleNameExpression sourceSimpleNameExpression) {
            final String expressionName = sourceSimpleNameExpression.getName();
            if ("this".equals(expressionName)) {
                // "this" becomes the parameter.
                _replaceWithParam.add(sourceSimpleNameExpression);
            } else if (_knownFieldNames.contains(expressionName)) {
                final JavaHasType resolvedObject = sourceSimpleNameExpression.getResolvedObject();
                // An unresolved name maps to 0, which falls into the default branch and is left
                // unchanged.
                switch (resolvedObject == null ? 0 : resolvedObject.getElementKind()) {
                    case 5:
                        // Used that one field.
                        if (_selectedData.equals(resolvedObject)) {
                            // If the target field is a field, then reference to the field needs to become a reference
                            // off of "this".
                            _replaceWithThis.add(sourceSimpleNameExpression);
                        } else {
                            // Other fields of the source class are reached through the parameter.
                            _dotExpressWithParam.add(sourceSimpleNameExpression);
                        }
                        break;
                    default:
                }
            } else if (_selectedData.matches(sourceSimpleNameExpression)) {
                // References to the selected data become "this".
                _replaceWithThis.add(sourceSimpleNameExpression);
            }
        }
        
        protected void whenEnterTypeRef(SourceTypeReference sourceType) {
            final JavaType resolvedType = sourceType.getResolvedType();
            if (resolvedType != null) {
                // If the referenced type is the source class or nested in it, make the reference fully-qualified.
                boolean needsFq = false;
                // Walks outward from the type's erasure through its owning classes until it
                // reaches the source class or runs out, e.g. Order.Line matches on the second step
                // and Order itself on the first.
                for (JavaClass closestClass = resolvedType.getTypeErasure(); closestClass != null && !needsFq; closestClass = closestClass.getOwningClass()) {
                    if (_sourceClass.equals(closestClass)) {
                        needsFq = true;
                    }
                }
                if (needsFq) {
                    // Stored as a pair so createTargetSourceBlock can swap in the qualified name
                    // without resolving the type again.
                    _classRefInner.add(new Object[]{sourceType, resolvedType.getQualifiedName()});
                }
            }
        }

        public ArrayList getDotExpressWithParam() {
            return _dotExpressWithParam;
        }

        public ArrayList getLhsMethodCallWithParam() {
            return _lhsMethodCallWithParam;
        }

        public ArrayList getNewInnerClass() {
            return _newInnerClass;
        }

        public ArrayList getClassRefMethod() {
            return _classRefMethod;
        }

        public ArrayList getClassRefInner() {
            return _classRefInner;
        }
        
        public ArrayList getReplaceWithParam() {
            return _replaceWithParam;
        }

        public ArrayList getReplaceWithThis() {
            return _replaceWithThis;
        }

        public ArrayList getUnrefDotExpr() {
            return _unrefDotExpr;
        }

        public ArrayList getUnrefMethodCall() {
            return _unrefMethodCall;
        }
        
        /**
         * True when any of the four lists whose rewrites use the parameter is non-empty. For
         * example, a body that is only "return customer.getName();" with customer selected fills
         * no such list, so no back-reference parameter is added.
         */
        public boolean needsAdditionalParam() {
            if (    _dotExpressWithParam.isEmpty() &&
                    _lhsMethodCallWithParam.isEmpty() &&
                    _newInnerClass.isEmpty() &&
                    _replaceWithParam.isEmpty()) {
                return false;
            }
            return true;
        }
    }
}
