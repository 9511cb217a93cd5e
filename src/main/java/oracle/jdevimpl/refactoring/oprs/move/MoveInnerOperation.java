package oracle.jdevimpl.refactoring.oprs.move;

import java.lang.reflect.Modifier;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;

import javax.swing.JOptionPane;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.feedback.FeedbackManager;
import oracle.ide.index.Index;
import oracle.ide.index.IndexManager;
import oracle.ide.index.QueryCriteria;
import oracle.ide.index.keyword.KeywordCriteria;
import oracle.ide.model.Project;
import oracle.ide.model.Workspace;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.ide.util.MultiMap;
import oracle.javatools.parser.java.v2.CallerContext;
import oracle.javatools.parser.java.v2.SourceFactory;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaField;
import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceBlock;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceClassBody;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFieldDeclaration;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceFormalParameterList;
import oracle.javatools.parser.java.v2.model.SourceLocalVariable;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.javatools.parser.java.v2.model.expression.SourceAssignmentExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceDotExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceInvokeExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceListExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceMethodCallExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceNewClassExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceSimpleNameExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceTypeExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceUnaryExpression;
import oracle.javatools.parser.java.v2.model.statement.SourceExpressionStatement;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.java.util.SourceElementAsList;
import oracle.jdeveloper.refactoring.util.RefactoringCommandSupport;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.jotpatch.Patch;
import oracle.jdevimpl.refactoring.util.MemberAccess;
import oracle.jdevimpl.refactoring.util.Visitor;

/**
 * MoveInnerOperation - the operation for the Move Inner Class refactoring.
 */
class MoveInnerOperation {
    /**
     * A null _fieldName means no enclosing-instance field or constructor parameter is created;
     * constructors are then only renamed.
     */
    private final Context _context;
    private final SourceClass _sourceClass;
    private final String _className;
    private final String _fieldName;
    private final String _parameterName;
    private final URL _newURL;

    /**
     * Create a move inner operation to move an inner class to a new
     * top-level class in a new file.
     *
     * @param context the context of the resource which is being refactored
     * @param sourceClass the inner class to move
     * @param className the new class name
     * @param fieldName the name of the enclosing class field to create in
     * the new class
     * @param parameterName the name of a parameter to create in the
     * constructor of the new class
     */
    public MoveInnerOperation(Context context,
                              SourceClass sourceClass,
                              String className,
                              String fieldName,
                              String parameterName) {
        _context = context;
        _sourceClass = sourceClass;
        _className = className;
        _fieldName = fieldName;
        _parameterName = parameterName;
        // The new file goes next to the old one. A class in .../p/Outer.java with className Inner
        // gives .../p/Inner.java.
        SourceFile owningFile = _sourceClass.getOwningSourceFile();
        URL url = owningFile.getURL();
        URL directory = URLFileSystem.getParent(url);
        String newFileName = _className + ".java";
        URL newUrl = URLFactory.newURL(directory, newFileName);
        _newURL = newUrl;
    }

    private String getName() {
        return RefactoringArb.getString(250);
    }

    public Context getContext() {
        return _context;
    }

    /**
     * Refactor the inner class to the new class in the new file.
     *
     * @return true if the update succeeded
     */
    protected boolean doRefactoring() {
      boolean ret = false;

      // MemberAccess asks the user whether private members should be
      // made visible.
      Collection membersToUpdate = getMembersToUpdate();

      // A null result means the user declined an access change, so nothing is edited and false is
      // returned.
      if (membersToUpdate != null) {
          URL classUrl = _sourceClass.getOwningSourceFile().getURL();
          Workspace workspace = getContext().getWorkspace();
          Project[] affectedProjects = Util.getAffectedProjects(workspace, classUrl);
          MultiMap urlHits = new MultiMap();
          HashSet allClasses = new HashSet();
          getAffectedFilesAndSubClasses(_sourceClass, affectedProjects,allClasses,
                                        urlHits, true);

          RefactoringCommandSupport refactoringCommandSupport = new RefactoringCommandSupport();
          
          try {
              refactoringCommandSupport.setOpenCreatedFiles(true);
              MemberAccess.updateConfirmedMembers(refactoringCommandSupport, membersToUpdate);
              
              // allClasses always holds _sourceClass, and any further entry is a class extending
              // it. In that case the move is refused with a warning and nothing is edited.
              if (allClasses.size() == 1) {
                  Project project = getContext().getProject();
                  SourceFile newFile = refactoringCommandSupport.createSourceFile(project, _newURL);
                  if (newFile != null) {
                      updateUsages(refactoringCommandSupport, urlHits);
                      // updateUsages runs first because it recognises references by resolving them
                      // to _sourceClass, and updateClass removes that class from its old file.
                      updateClass(refactoringCommandSupport, newFile);
                      
                      // Commit the change to the file system.
                      ret = refactoringCommandSupport.commit(getContext(), getName());
                  }
              }
              else {
                  allClasses.remove(_sourceClass);
                  // After the moved class is removed the set is not empty. Which extending class
                  // gets named depends on HashSet iteration order.
                  SourceClass extendingClass = (SourceClass) allClasses.iterator().next();
                  String message = MessageFormat.format(RefactoringArb.getString(251), _sourceClass.getQualifiedName(), extendingClass.getQualifiedName());
                  JOptionPane.showMessageDialog(Ide.getMainWindow(),
                                                message,
                                                getName(),
                                                JOptionPane.WARNING_MESSAGE);
              }
          } finally {
              // Every path that does not commit discards the collected changes. This covers the
              // subclass warning, a null new file, a failed commit and an exception.
              if (!ret) {
                  refactoringCommandSupport.abort();
              }
          }
      }
        
      return ret;
    }

    /**
     * Computes the members to update without updating them.
     * 
     * @return the collection of members that need to be updated or null, if
     * refactoring should be abandoned (because the user doesn't want to
     * change the accessibility of a member).
     */
    private Collection getMembersToUpdate() {
        HashSet members = new HashSet();
        SourceFile owningSourceFile = _sourceClass.getOwningSourceFile();
        
        // If a field is created in the outer class, change its (private) 
        // accessibility to package-private, so that it can be accessed from
        // the new class.
        if (_fieldName != null) {
            // When a field of the owning class's type is added, a private owning class is
            // collected as well.
            JavaClass owningClass = _sourceClass.getOwningClass();
            if (owningClass.isPrivate()) {
                members.add(owningClass);
            }
        }
        
        // Classes are split into those moving with the inner class and those staying in the file.
        // A private member used across that split is collected for an access change, because the
        // inner class becomes top-level.
        List movingClasses = SourceElementAsList.asList(_sourceClass, 3);
        List stayingClasses = SourceElementAsList.asList(owningSourceFile, 3);
        stayingClasses.removeAll(movingClasses);
        List elements = SourceElementAsList.asList(owningSourceFile,
          new int[] { 27, 55, 53, 49, 57 });

        for (int i = 0; i < elements.size(); i++) {
            SourceElement sourceElement =
                (SourceElement) elements.get(i);

            boolean isElementMoving = Patch.contains(_sourceClass, 
                                                     sourceElement);
            
            int symbolKind = sourceElement.getSymbolKind();
            
            switch (symbolKind) {
              case 27: {
                SourceTypeReference sourceTypeReference =
                    (SourceTypeReference) sourceElement;
                JavaType resolvedType =
                    sourceTypeReference.getResolvedType();
                if (resolvedType != null && resolvedType.isPrivate()) {
                    // If the updated class is private then the modifier 
                    // needs to be updated - either the outer class used in 
                    // a private inner class, or a private inner class used in
                    // the surrounding class.
                    if (resolvedType.isArray())
                        resolvedType = resolvedType.getComponentType();
                    resolvedType = resolvedType.getTypeErasure();
                    // A type is collected only when its use and its declaration lie on opposite
                    // sides of the move; fields and methods below follow the same rule.
                    if (isElementMoving && stayingClasses.contains(resolvedType) ||
                        !isElementMoving && movingClasses.contains(resolvedType)) {
                        members.add(resolvedType);
                    }
                }
              } break;
              
              case 49:
              case 57: {
                SourceExpression sourceDotExpression =
                    (SourceExpression) sourceElement;
                JavaHasType resolvedObject =
                    sourceDotExpression.getResolvedObject();
                // Unresolved names are skipped, and only private fields are considered.
                if (resolvedObject == null)
                    break;
                switch (resolvedObject.getElementKind()) {
                  case 5:
                    JavaField field = (JavaField) resolvedObject;
                    if (field.isPrivate()) {
                        JavaClass fieldOwningClass = field.getOwningClass();
                        if (isElementMoving &&
                            stayingClasses.contains(fieldOwningClass) ||
                            !isElementMoving &&
                            movingClasses.contains(fieldOwningClass)) {
                            members.add(field);
                        }
                    }
                    break;
                }
              } break;
              
              case 53:
              case 55: {
                SourceInvokeExpression sourceInvokeExpression =
                    (SourceInvokeExpression) sourceElement;
                JavaMethod resolvedMethod =
                    sourceInvokeExpression.getResolvedMethod();
                if (resolvedMethod != null && resolvedMethod.isPrivate()) {
                    JavaClass methodOwningClass = resolvedMethod.getOwningClass();
                    if (isElementMoving &&
                        stayingClasses.contains(methodOwningClass) ||
                        !isElementMoving &&
                        movingClasses.contains(methodOwningClass)) {
                        members.add(resolvedMethod);
                    }
                }
              } break;
            }
        }
        
        // confirmMembers asks the user, and its null result abandons the refactoring.
        return MemberAccess.confirmMembers(members);
    }              

    /**
     * Update the source class.
     *
     * @param refactoringCommandSupport the command collecting the changes
     * @param newFile the file receiving the moved class
     * @return false
     */
    private boolean updateClass(RefactoringCommandSupport refactoringCommandSupport,
                                SourceFile newFile) {
        boolean ret = false;

        SourceFile oldFile = _sourceClass.getOwningSourceFile();

        // Edits to the inner class are made in the old file's transaction before cloning, so the
        // clone carries them. The new file's transaction starts only when the clone is added.
        refactoringCommandSupport.beginTransaction(oldFile);
        
        JavaClass owningClass = _sourceClass.getOwningClass();
        HashSet owningClasses = new HashSet(1);
        // This collects every enclosing class up to the top level, plus the direct interfaces of
        // the immediate owner. Unqualified uses of members declared in these get a prefix in the
        // moved class.
        for (JavaClass javaClass = owningClass; javaClass != null;
             javaClass = javaClass.getOwningClass()) {
            owningClasses.add(javaClass);
        }
        owningClasses.addAll(owningClass.getInterfaces());

        // rename the constructors and add the enclosing instance parameter.
        updateConstructors();

        if (_fieldName != null) {
            SourceFactory factory = oldFile.getFactory();
            
            // If a field is created update references to the outer class
            // in the new class to the field name.
            List elements = SourceElementAsList.asList(_sourceClass,
              new int[] { 27, 53, 57, 60 });

            for (int i = 0; i < elements.size(); i++) {
                SourceElement sourceElement =
                    (SourceElement) elements.get(i);

                int symbolKind = sourceElement.getSymbolKind();
                
                switch (symbolKind) {
                  case 27: {
                    SourceTypeReference typeRef = (SourceTypeReference) sourceElement;
                    JavaType type = typeRef.getResolvedType();
                    // A reference to the moved class itself becomes package plus simple name. For
                    // example, package a.b and class Inner give a.b.Inner.
                    if (_sourceClass.equals(type)) {
                        String newFqClassName = _sourceClass.getPackage().getQualifiedName() +
                            '.' + _className;
                        sourceElement.replaceSelf(factory.createType(newFqClassName));
                    }
                  } break;

                  case 57: {
                    // Qualify references to fields of the enclosing classes.
                    SourceSimpleNameExpression sourceSimpleNameExpression =
                        (SourceSimpleNameExpression) sourceElement;
                    JavaHasType resolvedObject =
                        sourceSimpleNameExpression.getResolvedObject();
                    if (resolvedObject == null)
                        break;
                    
                    switch (resolvedObject.getElementKind()) {
                      case 5:
                        JavaField javaField = (JavaField) resolvedObject;
                        JavaClass fieldClass = javaField.getOwningClass();
                        // Instance fields get the new field (or this.field) as prefix; static
                        // fields get their declaring class's qualified name.
                        if (owningClasses.contains(fieldClass)) {
                            SourceExpression prefixExpr;
                            if (!javaField.isStatic()) {
                                prefixExpr =
                                    createFieldAccess(factory,
                                                      sourceSimpleNameExpression);
                            }
                            else {
                                prefixExpr = factory.createExpression(fieldClass.getQualifiedName());
                            }

                            SourceDotExpression dotExpression =
                                factory.createDotReference(prefixExpr,
                                                           javaField.getName());
                            sourceSimpleNameExpression.replaceSelf(dotExpression);
                        }
                        break;
                    }
                      
                  } break;

                  case 60: {
                    SourceUnaryExpression sourceUnaryExpression =
                        (SourceUnaryExpression) sourceElement;
                    SourceExpression firstOperand = sourceUnaryExpression.getFirstOperand();
                    // A unary expression whose operand is a type naming one of the enclosing
                    // classes is replaced as a whole by the field access.
                    if (firstOperand != null &&
                        firstOperand.getSymbolKind() == 58) {
                        SourceTypeExpression sourceTypeExpression =
                            (SourceTypeExpression) firstOperand;
                        SourceTypeReference sourceType =
                            sourceTypeExpression.getSourceType();
                        if (sourceType != null) {
                            JavaType resolvedType =
                                sourceType.getResolvedType();
                            if (owningClasses.contains(resolvedType)) {
                                SourceExpression fieldAccess =
                                    createFieldAccess(factory,
                                                      sourceUnaryExpression);
                                sourceUnaryExpression.replaceSelf(fieldAccess);
                            }
                        }
                    }
                  } break;
                    
                  case 53: {
                    SourceMethodCallExpression sourceMethodCallExpression =
                        (SourceMethodCallExpression) sourceElement;
                    SourceExpression lhsOperand = sourceMethodCallExpression.getLhsOperand();
                    // Calls that already have a qualifier are left alone. Only unqualified calls
                    // to methods of the enclosing classes get a prefix.
                    if (lhsOperand != null)
                        break;
                    JavaMethod resolvedMethod =
                        sourceMethodCallExpression.getResolvedMethod();
                    if (resolvedMethod == null)
                        break;
                    JavaClass methodOwningClass = resolvedMethod.getOwningClass();
                    if (owningClasses.contains(methodOwningClass) == false)
                        break;
                    
                    SourceExpression prefixExpr;

                    if (!resolvedMethod.isStatic()) {
                        prefixExpr =
                            createFieldAccess(factory,
                                              sourceMethodCallExpression);
                            
                    }
                    else {
                        prefixExpr =
                            factory.createExpression(methodOwningClass.getQualifiedName());
                    }
                                            
                    List children = sourceMethodCallExpression.getChildren();
                    // Inserting at position 0 places the prefix before the call's name.
                    children.add(0, prefixExpr);
                  } break;
                }
            }
            
            String owningClassQualifiedName = owningClass.getQualifiedName();
            SourceTypeReference fieldType =
                factory.createType(owningClassQualifiedName);
            // The field is private final and typed by the immediate owning class. It is added to
            // the inner class before cloning, so the copy contains it.
            SourceFieldDeclaration fieldDeclaration =
                factory.createFieldDeclaration(Modifier.PRIVATE | Modifier.FINAL,
                                               fieldType,
                                               _fieldName);
            SourceClassBody sourceClassBody = _sourceClass.getSourceBody();
            fieldDeclaration.addSelf(sourceClassBody);
        }
            
        refactoringCommandSupport.beginTransaction(newFile);
        // clone the current source class and add the copy to the new file.
        SourceClass newClass = (SourceClass) _sourceClass.cloneSelf(newFile);
        newClass.addSelf(newFile);
        // A top-level class may be neither private, protected nor static.
        newClass.removeModifiers(Modifier.PRIVATE | Modifier.PROTECTED | Modifier.STATIC);
        // The new file sits in the old file's directory, so it takes the owning class's package.
        newFile.setPackageName(owningClass.getPackageName());

        // give it a new name and remove the current source class from the old
        // file.
        newClass.setName(_className);
        // The original is removed only after the clone exists, because the clone is made from it.
        _sourceClass.removeSelf();

        return ret;
    }

    /**
     * Create a field access expression (FIELDNAME if the name does not
     * resolve in the scope, this.FIELDNAME if it does).
     * 
     * @param factory the source file factory used to create the elements
     * @param scope a source element in the scope where the expression will be
     * used; assumed to have correct structure (for example resolveExpressionName
     * will work)
     */
    private SourceExpression createFieldAccess(SourceFactory factory,
                                               SourceElement scope) {
        CallerContext callerContext = CallerContext.createContext(scope);
        // A declaration already visible under _fieldName, such as a local or a parameter, would
        // capture the bare name, so the this. form is used. In updateClass the new field is
        // declared only after the rewrites, so a match found here is some other declaration of
        // that name.
        JavaHasType resolvedExpression = callerContext.resolveExpressionName(_fieldName);
        SourceExpression newLhs;
        if (resolvedExpression == null) {
            newLhs = factory.createSimpleNameExpression(_fieldName);
        } else {
            newLhs = factory.createExpression("this." + _fieldName);
        }
        return newLhs;
    }

    /**
     * Update the constructors with a parameter.
     *
     * The parameter is used to pass a value to the field.
     */
    private void updateConstructors() {
        SourceFile oldFile = _sourceClass.getOwningSourceFile();
        String owningClassQualifiedName = _sourceClass.getOwningClass().getQualifiedName();
        SourceFactory factory = oldFile.getFactory();
        Collection declaredConstructors = _sourceClass.getDeclaredConstructors();
        boolean hasConstructor = false;
        
        for (Iterator iterator = declaredConstructors.iterator();
                 iterator.hasNext();) {
            JavaMethod javaMethod = (JavaMethod) iterator.next();
            // Synthetic constructors have no source to edit and do not count as declared.
            if (javaMethod.isSynthetic())
                continue;
            
            SourceMethod sourceMethod =
                (SourceMethod) javaMethod.getSourceElement();

            hasConstructor = true;
            
            if (_fieldName != null) {
                // add the extra parameter to the constructor.
                SourceMethodCallExpression thisCall = null;
                boolean superCall = false;
                List methodContent =
                    SourceElementAsList.asList(sourceMethod,
                                               new int[] { 53 });
                // only the first call can be an explicit this(...) call.
                int i = 0;
                if (i < methodContent.size()) {
                    SourceMethodCallExpression sourceMethodCallExpression =
                        (SourceMethodCallExpression) methodContent.get(i);
                    String calledMethodName =
                        sourceMethodCallExpression.getName();
                    if ("this".equals(calledMethodName)) {
                        thisCall = sourceMethodCallExpression;
                    } else if ("super".equals(calledMethodName)) {
                        superCall = true;
                    }
                }

                SourceTypeReference sourceType =
                    factory.createType(owningClassQualifiedName);
                SourceLocalVariable parameter =
                    factory.createLocalVariable(0,
                                                sourceType,
                                                _parameterName);
                SourceFormalParameterList formalParameterList =
                    sourceMethod.getFormalParameterList();
                parameter.addSelf(formalParameterList);
                // A constructor that starts with this(...) only forwards the parameter and leaves
                // the assignment to the constructor it delegates to. Java allows no statement
                // before this(...), and a final field may be assigned only once.
                if (thisCall == null) {
                    SourceExpression lhs;
                    // When the parameter has the field's name it shadows the field, so the target
                    // must be qualified with this.
                    if (_fieldName.equals(_parameterName)) {
                        lhs = factory.createExpression("this." + _fieldName);
                    } else {
                        lhs = factory.createSimpleNameExpression(_fieldName);
                    }
                    SourceSimpleNameExpression rhs =
                        factory.createSimpleNameExpression(_parameterName);
                    SourceAssignmentExpression assignment =
                        factory.createAssignment(6,
                                                 lhs,
                                                 rhs);
                    SourceExpressionStatement expressionStatement =
                        factory.createExpressionStatement(assignment);
                    SourceBlock block = sourceMethod.getBlock();
                    List children = block.getChildren();
                    children.add(superCall ? 1 : 0, expressionStatement);
                } else {
                    // put parameter in this call.
                    SourceExpression paramExpression =
                        factory.createExpression(_parameterName);
                    SourceListExpression argumentList =
                        thisCall.getArgumentList();
                    paramExpression.addSelf(argumentList);
                }
            }
            
            // Constructors must carry the class name, so every declared one is renamed even when
            // no field is added.
            sourceMethod.setName(_className);
        }
        
        // With no declared constructor, the class gets a new one that takes the enclosing instance
        // and stores it in the field. Without a field nothing is added, and the implicit
        // constructor stays.
        if (!hasConstructor && _fieldName != null) {
            SourceExpression lhs;
            // Same shadowing rule as in the declared constructors: equal names need this. on the
            // field.
            if (_fieldName.equals(_parameterName)) {
                lhs = factory.createExpression("this." + _fieldName);
            } else {
                lhs = factory.createSimpleNameExpression(_fieldName);
            }
            SourceSimpleNameExpression rhs =
                factory.createSimpleNameExpression(_parameterName);
            SourceAssignmentExpression assignment =
                factory.createAssignment(6,
                                         lhs,
                                         rhs);
            SourceExpressionStatement expressionStatement =
                factory.createExpressionStatement(assignment);
            SourceElement[] blockElements = { expressionStatement };
            SourceBlock block = factory.createBlock(blockElements);
            SourceTypeReference sourceType =
                factory.createType(owningClassQualifiedName);
            SourceLocalVariable parameter =
                factory.createLocalVariable(0,
                                            sourceType,
                                            _parameterName);
            SourceFormalParameterList formalParameterList =
                factory.createFormalParameterList(parameter);
            SourceMethod constructor =
                factory.createConstructor(formalParameterList,
                                          null,
                                          block);
            SourceClassBody sourceClassBody = _sourceClass.getSourceBody();
            constructor.addSelf(sourceClassBody);
        }
    }

    /**
     * Update all affected files for a rename of the class to the new name.
     *
     * @param refactoringCommandSupport the command collecting the changes
     * @param urlHits the files to update for each project
     */
    private void updateUsages(RefactoringCommandSupport refactoringCommandSupport,
                              MultiMap urlHits) {
        // lookup each possible file to update for the class being renamed.
        Set projects = urlHits.keySet();
        for (Iterator iterator = projects.iterator(); iterator.hasNext();) {
            Project project = (Project) iterator.next();
            List hits = urlHits.get(project);

            for (int i = 0; i < hits.size(); i++) {
                URL url = (URL) hits.get(i);
                JavaManager javaManager =
                    JavaManager.getJavaManager(project);
                SourceFile sourceFile =
                    javaManager.getSourceFile(url);

                updateUsages(refactoringCommandSupport, sourceFile);
            }
        }
    }

    /**
     * Update a single file to the new class name.
     *
     * @param refactoringCommandSupport the command collecting the changes
     * @param sourceFile the file to update
     */
    private void updateUsages(RefactoringCommandSupport refactoringCommandSupport,
                              SourceFile sourceFile) {
        // begin modifying the source file.
        refactoringCommandSupport.beginTransaction(sourceFile);

        final SourceFactory factory = sourceFile.getFactory();
        final String innerclassName = _sourceClass.getName();

        Visitor visitor = new Visitor() {
                private boolean isInnerClass(SourceTypeReference sourceType) {
                    boolean ret = false;
                    // we check the prefix to make sure the resolved type is correct.
                    if (sourceType.getName().endsWith(innerclassName)) {
                        JavaType resolvedType = sourceType.getResolvedType();
                        if (resolvedType != null) {
                            if (resolvedType.equals(_sourceClass)) {
                                ret = true;
                            } else if (resolvedType.isArray()) {
                                JavaType baseType =
                                    resolvedType.getBaseComponentType();
                                if (_sourceClass.equals(baseType)) {
                                    ret = true;
                                }
                            }
                        }
                    }
                    return ret;
                }
                
                protected void whenEnterTypeRef(SourceTypeReference sourceType) {
                    if (isInnerClass(sourceType)) {
                        sourceType.setName(_className);
                    }
                }

                protected void whenEnterClassCreatorExpression(SourceNewClassExpression sourceClassCreatorExpression) {
                    SourceTypeReference sourceType =
                        sourceClassCreatorExpression.getSourceType();

                    if (isInnerClass(sourceType)) {
                        // With a field, the enclosing instance becomes an explicit constructor
                        // argument. A qualified creation such as outer.new Inner() moves outer
                        // into the arguments, and an unqualified one passes this.
                        if (_fieldName != null) {
                            // add the current value to the argument list.
                            // move the LHS or "this" argument.
                            SourceExpression lhsOperand = sourceClassCreatorExpression.getLhsOperand();
                            SourceExpression newArg;
                            if (lhsOperand == null) {
                                newArg =
                                    factory.createSimpleNameExpression("this");
                            } else {
                                lhsOperand.removeSelf();
                                newArg = lhsOperand;
                            }
                            
                            // add the argument to the argument list for the
                            // moved class.
                            SourceListExpression argumentList = sourceClassCreatorExpression.getArgumentList();
                            newArg.addSelf(argumentList);
                            
                            // rename the class.
                            sourceType.setName(_className);
                        } else {
                            // copy the name of the new class
                            SourceTypeReference newSourceType = factory.createType(_className);
                            sourceType.replaceSelf(newSourceType);
                        }
                    }
                }
            };

        visitor.visit(sourceFile);
    }

   /**
    * Return all source files and all of the sub class elements for 
    * finding all the dependent files.
    *
    * @param sourceClass the class to get all sub classes and deps for
    * @param affectedProjects the list of projects to consider
    * @param allClasses on return - the classes found
    * @param urlHits on return - the files found for each class
    * @param stopAfterOneInheritance indicates whether only one level of deep or all
    * levels of sub classes should be found.
    */
    protected static void getAffectedFilesAndSubClasses(SourceClass sourceClass,
                                         Project[] affectedProjects,
                                         HashSet allClasses,
                                         MultiMap urlHits,
                                         boolean stopAfterOneInheritance) {
        HashSet remainingClasses = new HashSet();
        remainingClasses.add(sourceClass);
        HashSet allUrls = new HashSet();

        // Each round searches the index for the simple names of the classes found in the previous
        // round. The loop ends when a round queues no new class.
        while (!remainingClasses.isEmpty()) {
            HashSet keywordsToSearch = new HashSet();
            // find all of the references in all of the files for the class and the class
            // name.

            for (Iterator iterator = remainingClasses.iterator();
                 iterator.hasNext();) {
                SourceClass remainingClass = (SourceClass) iterator.next();
                String name = remainingClass.getName();
                // A simple name matches any file mentioning it, so the hits are filtered below by
                // resolving the type references.
                keywordsToSearch.add(name);
            }

            allClasses.addAll(remainingClasses);
            remainingClasses.clear();
            
            String[] keywords = (String[]) keywordsToSearch.toArray(new String[keywordsToSearch.size()]);
            
            for (int i = 0; i < affectedProjects.length; i++) {
                Project project = affectedProjects[i];
                HashSet urlsToScan = new HashSet();
                
                IndexManager indexManager = IndexManager.getIndexManager();
                QueryCriteria criteria = KeywordCriteria.get(keywords);
                Index index = indexManager.getIndex(project);
                
                try {
                    try {
                        URL[] results = (URL[]) index.query(criteria).get();
                        urlsToScan.addAll(Arrays.asList(results));
                    }
                    catch (InterruptedException ie) {
                        // Restore the interrupt flag and stop; results gathered so far stay in the
                        // out-parameters.
                        Thread.currentThread().interrupt();
                        return;
                    }
                    catch (RejectedExecutionException e) {
                        // If we were unable to query the index, we can't update it either!
                        return;
                    }
                    catch (ExecutionException ee) {
                        // A failed query is reported and the project contributes no files, but the
                        // index is still released by the finally block.
                        FeedbackManager.reportException(ee);
                    }
                    
                } finally { index.release(); }
                
                JavaManager javaManager =
                    JavaManager.getJavaManager(project);
                
                // update each file.
                for (Iterator iterator1 = urlsToScan.iterator(); iterator1.hasNext();) {
                    URL url = (URL) iterator1.next();
                    SourceFile sourceFile = javaManager.getSourceFile(url);

                    // remove the url from having to rescan them.
                    if (sourceFile == null) {
                        // URLs without a source file are dropped, so they are neither scanned nor
                        // reported.
                        iterator1.remove();
                        continue;
                    }

                    // walk all type references (they should include the inheritance stuff).
                    List list =
                        SourceElementAsList.asList(sourceFile,
                                                   new int[] { 27 });

                    for (int j = 0; j < list.size(); j++) {
                        SourceTypeReference sourceType =
                            (SourceTypeReference) list.get(j);
                        SourceElement parent = sourceType.getParent();
                        // The grandparent of a reference in an inheritance clause is cast as the
                        // class declaring that clause.
                        int parentSymbolKind = parent.getSymbolKind();

                        // only type references in a class's inheritance clauses.
                        if (parentSymbolKind == 22 ||
                            parentSymbolKind == 15) {
                            SourceClass extendingClass = (SourceClass) parent.getParent();
                            // Classes already recorded are skipped, so no class is queued twice.
                            if (allClasses.contains(extendingClass))
                                continue;
                            
                            JavaType resolvedSuperType =
                                sourceType.getResolvedType();
                            
                            // isAssignableFrom accepts the class itself and its subtypes, so a
                            // class extending a known subclass also counts.
                            if (resolvedSuperType != null &&
                                sourceClass.isAssignableFrom(resolvedSuperType)) {
                                // With stopAfterOneInheritance, direct subclasses are recorded but
                                // not queued, so the loop ends after the first round. Otherwise
                                // they are searched for in the next round.
                                if (!stopAfterOneInheritance) {
                                    remainingClasses.add(extendingClass);
                                }
                                else {
                                    allClasses.add(extendingClass);
                                }
                            }
                        }
                    }
                }
                
                // only need to scan files which havnt been scanned already.
                // we can do this because we are scanning for all of the explicity
                // dependencies which we need to update.
                urlsToScan.removeAll(allUrls);
                // After files reported in earlier rounds or projects are removed, urlHits holds
                // each URL at most once.
                urlHits.addAll(project, urlsToScan);
                allUrls.addAll(urlsToScan);
            }
        }
    }
}
