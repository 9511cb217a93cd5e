/*
 * Extracts a new superclass from an existing class, moving chosen methods and fields into it and
 * making it implement chosen interfaces. The constructor turns the user's selections into an
 * ExtractSuperclassCriteria, and doit drives all edits inside refactoring transactions: first a
 * MethodsVisitor walk of the subclass, then creation of the new source file and class, then
 * removal of the moved members and rewiring of the subclass's extends and implements clauses. The
 * order matters because the visitor edits moving members in place, and createMembers later clones
 * those already edited members into the new class. State is shared through _criteria,
 * _abstractMethodDescriptions and the visitor's _superNeedsToImportSub flag, which doit reads
 * after the walk to decide on an extra import in the new file. Any exception during the edits
 * aborts the whole change and makes doit return false.
 */
package oracle.jdevimpl.refactoring.oprs.movemember.extractsuperclass;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import oracle.ide.Context;
import oracle.ide.model.Project;
import oracle.ide.util.BitField;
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
import oracle.javatools.parser.java.v2.model.SourceFieldVariable;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceImport;
import oracle.javatools.parser.java.v2.model.SourceMember;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.javatools.parser.java.v2.model.expression.SourceDotExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceMethodCallExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceNewClassExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceSimpleNameExpression;
import oracle.javatools.parser.java.v2.write.SourceTransaction;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.refactoring.criteria.ExtractSuperclassCriteria;
import oracle.jdeveloper.refactoring.model.ClassDescription;
import oracle.jdeveloper.refactoring.model.FieldDescription;
import oracle.jdeveloper.refactoring.model.MethodDescription;
import oracle.jdeveloper.refactoring.util.RefactoringCommandSupport;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.jotpatch.Patch;
import oracle.jdevimpl.refactoring.model.BasicOperation;
import oracle.jdevimpl.refactoring.util.Visitor;

/**
 * Holds the criteria built once by the private constructor, so instances come only from doit, and
 * each instance serves a single extraction.
 */
public class ExtractSuperclassCommand {
    private Context _context;
    private ExtractSuperclassCriteria _criteria;
    /**
     * Location of the file to create for the new class, derived in the constructor from the target
     * package and name and handed to createSourceFile in doit.
     */
    private URL _superClassUrl;
    /**
     * Descriptions of selected methods that go to the superclass only as abstract declarations.
     * Their bodies stay in the subclass, so removeSubclassParts keeps them and MethodsVisitor does
     * not treat their bodies as moving code.
     */
    private HashSet _abstractMethodDescriptions;

    /**
     * abstractMethods holds SourceMethod objects and is tested against each selected method, so it
     * must not be null; pass an empty set when nothing becomes abstract.
     */
    private ExtractSuperclassCommand(Context context,
                                     SourceClass subClass,
                                     String pkgName,
                                     String supertypeName,
                                     JavaType[] selectedInterfaces,
                                     SourceMethod[] selectedMethods,
                                     SourceFieldVariable[] selectedFields,
                                     HashSet abstractMethods) {
        _context = context;

        // Computed once here so that doit can create the file before the new class exists.
        _superClassUrl = Util.createTypeURL(_context, pkgName, supertypeName);

        // build interface descriptions
        ClassDescription[] interfaceDescriptions = new ClassDescription[selectedInterfaces.length];
        // Each interface is reduced to its type erasure before it is described, so a reference
        // such as Comparable<Foo> is described by the class Comparable alone.
        for (int i = 0; i < selectedInterfaces.length; i++) {
            JavaType selectedInterface = selectedInterfaces[i];
            // use .getTypeErasure()
            JavaClass closestClass = selectedInterface.getTypeErasure();
            ClassDescription interfaceDescription =
                ClassDescription.createClassDescription(closestClass);
            interfaceDescriptions[i] = interfaceDescription;
        }
        // after you get the closest class, you may have lost info on the
        // type parameters on the class - that's fine though, since everything
        // from that interface will bubble up into the new class. but careful
        // if you offer user a chance to change the interface methods/fields

        // build the interface methods set, too
        // note that we inquire selectedInterfaces, not interfaceDescriptions
        HashSet methodDescriptions = new HashSet();
        // Every method of each selected interface is added as a description. The later clone and
        // remove loops act only on methods owned by the subclass, so these entries mainly feed
        // superIsAbstract and isMovingMethod.
        for (int i = 0; i < selectedInterfaces.length; i++) {
            JavaType selectedInterface = selectedInterfaces[i];
            // getMethods is asked of the original JavaType, not the erased class, so the collected
            // methods come from the type as it was selected.
            Collection interfaceMethods = selectedInterface.getMethods();
            Iterator iterator = interfaceMethods.iterator();
            while (iterator.hasNext()) {
                JavaMethod javaMethod = (JavaMethod) iterator.next();
                MethodDescription methodDescription =
                    new MethodDescription(javaMethod);
                methodDescriptions.add(methodDescription);
            }
        }

        // add selected methods which are to move too
        _abstractMethodDescriptions = new HashSet();
        // Selected methods join the same HashSet as the interface methods, so a method that is
        // both selected and inherited from an interface is kept once when the two descriptions
        // compare equal.
        for (int i = 0; i < selectedMethods.length; i++) {
            SourceMethod selectedMethod = selectedMethods[i];
            MethodDescription methodDescription =
                new MethodDescription(selectedMethod);
            methodDescriptions.add(methodDescription);
            // Membership is tested with the SourceMethod itself, but the description is what gets
            // stored, because later code only sees descriptions.
            if (abstractMethods.contains(selectedMethod))
                _abstractMethodDescriptions.add(methodDescription);
        }


        // build field descriptions
        ArrayList fieldDescriptions = new ArrayList(selectedFields.length);
        // Fields keep their selection order in a list, unlike methods, which pass through a
        // HashSet.
        for (int i = 0; i < selectedFields.length; i++) {
            SourceFieldVariable selectedField = selectedFields[i];
            FieldDescription fieldDescription =
                new FieldDescription(selectedField);
            fieldDescriptions.add(fieldDescription);
        }

        // The method array is built from a HashSet, so its order is HashSet iteration order.
        // createMembers follows this order, so methods in the new class need not appear in their
        // source order.
        _criteria =
                new ExtractSuperclassCriteria(ClassDescription.createClassDescription(pkgName,
                                                                                      supertypeName,
                                                                                      false),
                                              ClassDescription.createClassDescription(subClass),
                                              interfaceDescriptions,
                                              (MethodDescription[]) methodDescriptions.toArray(new MethodDescription[methodDescriptions.size()]),
                                              (FieldDescription[]) fieldDescriptions.toArray(new FieldDescription[fieldDescriptions.size()]));
    }


    /**
     * Returns true only when every edit up to the commit succeeds. Any exception is printed, the
     * pending transactions are aborted and false is returned. The constructor runs before the try
     * block, so a failure while building the criteria propagates to the caller instead.
     */
    public static boolean doit(Context context,
                                SourceClass subClass,
                                String pkgName,
                                String supertypeName,
                                JavaType[] selectedInterfaces,
                                SourceMethod[] selectedMethods,
                                SourceFieldVariable[] selectedFields,
                                HashSet abstractMethods) {
        boolean ret = false;
        ExtractSuperclassCommand command =
            new ExtractSuperclassCommand(context, subClass, pkgName, supertypeName,
                                                selectedInterfaces,
                                                selectedMethods,
                                                selectedFields,
                                                abstractMethods);
        RefactoringCommandSupport refactoringCommandSupport = new RefactoringCommandSupport();
        refactoringCommandSupport.setOpenCreatedFiles(true);
        try {
            // The operation built from the same context and criteria is registered as the search
            // operation of the support object before any transaction starts.
            BasicOperation basicOperation = new BasicOperation(command._context,
                                                               command._criteria);

            refactoringCommandSupport.setSearchOperation(basicOperation);

            Project project = command._context.getProject();
            JavaManager javaManager = JavaManager.getJavaManager(project);

            // The subclass is resolved again from its description through the project's
            // JavaManager rather than taken from the subClass argument, so later edits act on the
            // element the refactoring support tracks.
            JavaClass subJavaClass =
                command.getSubClassDescription().getJavaClass(javaManager);
            SourceClass subSourceClass =
                (SourceClass) subJavaClass.getSourceElement();
            // The transaction must be open before the visitor runs, because the visitor edits the
            // subclass source directly.
            SourceTransaction subSourceTransaction =
                refactoringCommandSupport.beginTransaction(subSourceClass);


            // Must run before createSuperclass: it qualifies static references inside moving
            // members, and those edited members are what createMembers clones. Running it later
            // would leave unqualified names in the new class.
            MethodsVisitor methodsVisitor = command.new MethodsVisitor(subSourceClass);
            methodsVisitor.visit(subSourceClass);

            // savepoint: all operations thus far are pre-existing
            subSourceTransaction.savepoint();

            // Created through the support object, which records it as a new file, and
            // setOpenCreatedFiles makes it open once the change is committed.
            SourceFile superSourceFile =
                refactoringCommandSupport.createSourceFile(project, command._superClassUrl);
            SourceClass superSourceClass =
                command.createSuperclass(refactoringCommandSupport, javaManager, superSourceFile);
            // Removal and import handling run only when a class was produced; otherwise the commit
            // still records the edits made so far.
            if (superSourceClass != null) {
                command.removeSubclassParts(javaManager, superSourceClass);
                // A qualified reference to the subclass needs an import when the packages differ,
                // unless cloning the members already brought one along.
                String subQualifiedName = command.getSubClassDescription().getQualifiedName();
                // All three conditions must hold. For example, if the visitor turned count into
                // Sub.count, the new class lives in package a and Sub in package b, and the cloned
                // code brought no import of b.Sub, then an import of b.Sub is added.
                if (methodsVisitor._superNeedsToImportSub &&
                    !superSourceClass.getPackageName().equals(subSourceClass.getOwningSourceFile().getPackageName()) &&
                    !isImported(superSourceFile, subQualifiedName))
                    Patch.add(superSourceFile, superSourceFile.getFactory().createImportDeclaration(0, subQualifiedName));
            }

            refactoringCommandSupport.setOpenCreatedFiles(true);
            // The commit applies all open transactions under the title resource 97. Nothing is
            // written if any step above threw.
            refactoringCommandSupport.commit(command._context,
                                             RefactoringArb.getString(97));

            ret = true;
        }
        catch (Exception e) {
            e.printStackTrace();
            refactoringCommandSupport.abort();
        }
        return ret;
    }

    /**
     * Compares the exact name of each import with the qualified name, so a wildcard import of the
     * package does not count and the caller will add an explicit import.
     */
    private static boolean isImported(SourceFile sourceFile, String qualifiedName) {
        for (Iterator iterator = sourceFile.getSourceImports().iterator(); iterator.hasNext(); ) {
            SourceImport sourceImport = (SourceImport) iterator.next();
            if (qualifiedName.equals(sourceImport.getName()))
                return true;
        }
        return false;
    }

    /**
     * Finishes the subclass side: removes moved members that it owns, then points it at the new
     * class. A named class gets a new extends clause and loses the interfaces now declared by the
     * new class; an anonymous class gets its instantiated type replaced instead.
     */
    private void removeSubclassParts(JavaManager javaManager,
                                     SourceClass superSourceClass) {
        JavaClass subJavaClass =
            getSubClassDescription().getJavaClass(javaManager);
        SourceClass subSourceClass = (SourceClass) subJavaClass.getSourceElement();
        SourceFile subSourceFile = subSourceClass.getOwningSourceFile();

        // remove moving methods
        for (int i = 0; i < getMethodDescriptions().length; i++) {
            MethodDescription methodDescription = getMethodDescriptions()[i];
            // Methods moving as abstract stay in the subclass, where their bodies now implement
            // the new abstract declarations.
            if (!_abstractMethodDescriptions.contains(methodDescription)) {
                JavaMethod javaMethod = methodDescription.getJavaMethod(javaManager);
                JavaClass owningClass = javaMethod.getOwningClass();
                // only remove methods owned by subclass - necessary since
                // we didn't copy interface methods
                if (subJavaClass.equals(owningClass)) {
                    SourceElement sourceMethod = javaMethod.getSourceElement();
                    sourceMethod.removeSelf();
                }
            }
        }

        // remove moving instance variables
        for (int i = 0; i < getFieldDescriptions().length; i++) {
            FieldDescription fieldDescription = getFieldDescriptions()[i];
            JavaField javaField = fieldDescription.getJavaField(javaManager);
            if (subJavaClass.equals(javaField.getOwningClass())) {
                SourceElement sourceField = javaField.getSourceElement();
                sourceField.removeSelf();
            }
        }

        // modify the subclass clauses
        SourceFactory subSourceFactory = subSourceFile.getFactory();
        if (!subSourceClass.isAnonymous()) {
            // The simple name is used in the extends clause, which is why the import below is
            // needed when the packages differ.
            String superQualifiedName = superSourceClass.getName();
            SourceTypeReference superSourceType =
                subSourceFactory.createType(superQualifiedName);
            subSourceClass.setSourceSuperclass(superSourceType);
            // The plain name needs an import when the new class is in another package.
            if (!superSourceClass.getPackageName().equals(subSourceFile.getPackageName()))
                Patch.add(subSourceFile, subSourceFactory.createImportDeclaration(0, superSourceClass.getQualifiedName()));

            // The list is walked backwards so that removing an entry does not shift the unvisited
            // ones. With [A, B, C], removing C at index 2 leaves A and B at indexes 0 and 1, both
            // still to be checked.
            List sourceInterfaces = subSourceClass.getSourceInterfaces();
            for (int i = sourceInterfaces.size() - 1; i >= 0; i--) {
                SourceTypeReference sourceInterface = (SourceTypeReference) sourceInterfaces.get(i);
                JavaType resolvedType = sourceInterface.getResolvedType();
                // Each remaining interface reference is compared by its resolved type with every
                // exported interface, and the inner loop stops after the first match, so each
                // reference is removed at most once.
                for (int j = 0; j < getInterfaceDescriptions().length; j++) {
                    ClassDescription classDescription = getInterfaceDescriptions()[j];
                    JavaClass exportedInterface =
                        classDescription.getJavaClass(javaManager);
                    if (resolvedType.equals(exportedInterface)) {
                        sourceInterface.removeSelf();
                        break;
                    }
                }
            }
        }
        else {
            // have to travel up for superclass
            SourceElement parent = subSourceClass.getParent();
            // 55: new class creator expression
            if (parent.getSymbolKind() == 55) {
                // An anonymous class has no extends clause of its own; its supertype is the type
                // named in the enclosing creation expression, which is swapped for the new class.
                SourceNewClassExpression sourceClassCreatorExpression = (SourceNewClassExpression) parent;
                SourceTypeReference sourceType =
                    sourceClassCreatorExpression.getSourceType();
                // The qualified name is written here, so no import is added for the anonymous
                // case.
                String superQualifiedName = superSourceClass.getQualifiedName();
                SourceTypeReference superSourceType =
                    subSourceFactory.createType(superQualifiedName);
                sourceType.replaceSelf(superSourceType);
            }


        }
    }

    /**
     * Must be called after the visitor walk, since it clones the already edited members. It opens
     * a transaction on the new file, builds the class with its members, makes it public, copies
     * the super clause, adds abstract when needed, and adds the class to the file.
     */
    private SourceClass createSuperclass(RefactoringCommandSupport refactoringCommandSupport,
                                         JavaManager javaManager,
                                         SourceFile superSourceFile) {
        refactoringCommandSupport.beginTransaction(superSourceFile);

        String superPackageName = getSuperclassDescription().getPackageName();
        String superClassName = getSuperclassDescription().getClassName();

        // create and add the new SourceClass
        SourceFactory factory = superSourceFile.getFactory();
        // The package is set on the file before members are cloned into it.
        superSourceFile.setPackageName(superPackageName);
        SourceMember[] memberArray =
            createMembers(javaManager, superSourceFile, factory);
        SourceClassBody classBody = factory.createClassBody(memberArray);
        SourceClass superClass =
            factory.createClass(0, superClassName,
                                 null, null, null, classBody);
        // setModifiers replaces every flag, and addModifiers below only adds the abstract bit on
        // top of public.
        superClass.setModifiers(1); // public
        createSuperClause(javaManager, factory, superClass);
        if (superIsAbstract(javaManager))
            superClass.addModifiers(1024); // abstract
        Patch.add(superSourceFile, superClass);

        return superClass;
    }

    /**
     * True when any method moves as abstract, or when any described method is already abstract.
     * Interface methods are in that array too, so an interface method that reports abstract also
     * makes the new class abstract even though it is never copied.
     */
    private boolean superIsAbstract(JavaManager javaManager) {
        if (!_abstractMethodDescriptions.isEmpty())
            return true;

        for (int i = 0; i < getMethodDescriptions().length; i++) {
            MethodDescription methodDescription = getMethodDescriptions()[i];
            JavaMethod javaMethod =
                methodDescription.getJavaMethod(javaManager);
            if (javaMethod.isAbstract())
                // this method is abstract, whether or not it's moving to super
                return true;
        }
        return false;
    }

    /**
     * Gives the new class the subclass's current supertype, so the hierarchy Sub extends Base
     * becomes Sub extends New extends Base, then adds each selected interface to the new class's
     * implements list.
     */
    private void createSuperClause(JavaManager javaManager, SourceFactory factory,
                                    SourceClass newSourceClass) {
        // copy subclass's superclass into new class
        ClassDescription subClassDescription = getSubClassDescription();
        JavaClass subJavaClass = subClassDescription.getJavaClass(javaManager);
        SourceClass subSourceClass = (SourceClass) subJavaClass.getSourceElement();
        // get the current super type first
        String sourceSuperclassName;
        SourceTypeReference currentSuperType = null;
        if (!subSourceClass.isAnonymous()) {
            SourceTypeReference sourceSuperclass =
                subSourceClass.getSourceSuperclass();
            if (sourceSuperclass != null) {
                    JavaType resolvedSuperType =
                        sourceSuperclass.getResolvedType();
                if (resolvedSuperType != null) {
                    // The qualified name is preferred so the reference resolves from the new
                    // file's package without an extra import.
                    String qualifiedSuperName = resolvedSuperType.getQualifiedName();
                    sourceSuperclassName = qualifiedSuperName;
                }
                else {
                    // Falls back to the name as written when it cannot be resolved; this reference
                    // may then need an import that nothing here adds.
                    sourceSuperclassName = sourceSuperclass.getName();
                }
                currentSuperType = factory.createType(sourceSuperclassName);
            }
        }
        else {
            // for anonymous class, the super clause is in its parent
            SourceElement classParent = subSourceClass.getParent();
            // 55: new class creator expression
            if (classParent.getSymbolKind() == 55) {
                SourceNewClassExpression sourceClassCreatorExpression = (SourceNewClassExpression) classParent;
                SourceTypeReference sourceType =
                    sourceClassCreatorExpression.getSourceType();
                // For an anonymous class, the type named after new becomes the new class's
                // superclass, resolved to its qualified name.
                JavaType resolvedType = sourceType.getResolvedType();
                String qualifiedName = resolvedType.getQualifiedName();
                currentSuperType = factory.createType(qualifiedName);
            }
        }

        // if there was a current super type clause, make new class behave the
        // same way
        if (currentSuperType != null)
            newSourceClass.setSourceSuperclass(currentSuperType);


        // Interfaces are written by qualified name, so the new file needs no imports for them.
        for (int i = 0; i < getInterfaceDescriptions().length; i++)
        {
            ClassDescription interfaceDescription =
                getInterfaceDescriptions()[i];
            String qualifiedName = interfaceDescription.getQualifiedName();
            SourceTypeReference selectedSourceType =
                factory.createType(qualifiedName);
            newSourceClass.getSourceInterfaces().add(selectedSourceType);
        }
    }

    /**
     * Builds the new class's members in two passes: clones of the described methods owned by the
     * subclass, then one field declaration per selected field. Methods of interfaces are skipped,
     * because they have no source or are owned by another class.
     */
    private SourceMember[] createMembers(JavaManager javaManager, SourceFile superSourceFile,
                                          SourceFactory factory) {
        ClassDescription subClassDescription = getSubClassDescription();
        JavaClass subClass = subClassDescription.getJavaClass(javaManager);

        // add methods to new class
        MethodDescription[] methodDescriptions = getMethodDescriptions();
        // we haven't added interface methods, so list size might be off
        ArrayList members =
            new ArrayList(methodDescriptions.length + getFieldDescriptions().length);
        for (int i = 0; i < methodDescriptions.length; i++) {
            MethodDescription methodDescription = methodDescriptions[i];
            JavaMethod javaMethod = methodDescription.getJavaMethod(javaManager);
            SourceMethod sourceMethod =
                (SourceMethod) javaMethod.getSourceElement();
            // Methods with no source element, such as those of compiled interfaces, produce
            // nothing.
            if (sourceMethod != null) {
                JavaClass owningClass = sourceMethod.getOwningClass();
                // only generate methods owned by subclass - necessary since
                // we didn't copy interface methods
                if (subClass.equals(owningClass)) {
                    SourceMethod newMethod = (SourceMethod) sourceMethod.cloneSelf(superSourceFile);

                    // Only a method that moves as abstract and still has a body is changed: the
                    // clone gets the abstract bit and loses its block, leaving a bodiless
                    // declaration. A method already abstract is cloned unchanged.
                    if (_abstractMethodDescriptions.contains(methodDescription) && // moving as an abstract to super
                        !sourceMethod.isAbstract()) { // not already an abstract

                        // need to replace code with semicolon, add abstract modifier
                        newMethod.addModifiers(1024);
                        SourceBlock block = newMethod.getBlock();
                        block.removeSelf();
                    }
                    members.add(newMethod);
                }
            }
        }

        // add instance variables to new class
        for (int i = 0; i < getFieldDescriptions().length; i++) {
            FieldDescription fieldDescription = getFieldDescriptions()[i];
            JavaField javaField = fieldDescription.getJavaField(javaManager);
            SourceFieldVariable sourceField =
                (SourceFieldVariable) javaField.getSourceElement();
            SourceFieldVariable newSourceField =
                (SourceFieldVariable) sourceField.cloneSelf(superSourceFile);
            members.add(factory.createFieldDeclaration(newSourceField));
        }

        return (SourceMember[]) members.toArray(new SourceMember[members.size()]);
    }

    /**
     * These accessors only read through to _criteria, which the constructor fills once and nothing
     * here replaces.
     */
    public String getName() {
        return _criteria.getShortTitle();
    }

    public ClassDescription getSuperclassDescription() {
        return _criteria.getSuperclassDescription();
    }

    public ClassDescription getSubClassDescription() {
        return _criteria.getSubClassDescription();
    }

    /**
     * The array holds the collected interface methods as well as the selected ones, which is why
     * the loops over it check the owning class.
     */
    public MethodDescription[] getMethodDescriptions() {
        return _criteria.getMethodDescriptions();
    }

    public FieldDescription[] getFieldDescriptions() {
        return _criteria.getFieldDescriptions();
    }

    public ClassDescription[] getInterfaceDescriptions() {
        return _criteria.getInterfaceDescriptions();
    }


    /**
     * Walks the subclass before anything moves. Inside moving code it qualifies unqualified
     * references to static subclass members with the subclass name and widens their access.
     * Outside moving code it widens private moving members to protected so that the code left in
     * the subclass can still reach them through inheritance.
     */
    private class MethodsVisitor extends Visitor {
        /**
         * Depth counter of enclosing moving members; above zero means the current node lies inside
         * code that will move. Matching enter and exit calls bring it back to its previous value.
         */
        private int _inMovingCode;

        private final SourceFile _subClassFile;
        /**
         * Left without a private modifier so that doit can read it after the walk; set whenever a
         * subclass name is inserted into moving code.
         */
        boolean _superNeedsToImportSub;
        private SourceClass _subSourceClass;

        public MethodsVisitor(SourceClass subSourceClass) {
            _subSourceClass = subSourceClass;
            _subClassFile = subSourceClass.getOwningSourceFile();
        }

        private boolean isInMovingCode() {
            return (_inMovingCode > 0);
        }

        /**
         * A method counts as moving when its description equals one of the described methods that
         * are not moving as abstract. Because interface methods are in that array, a subclass
         * method matching one of them also counts as moving.
         */
        private boolean isMovingMethod(JavaMethod javaMethod) {
            MethodDescription enteredMethod = new MethodDescription(javaMethod);

            for (int i = 0; i < getMethodDescriptions().length; i++) {
                MethodDescription methodDescription =
                    getMethodDescriptions()[i];
                // methods moving as abstract keep their body in the subclass
                if (!_abstractMethodDescriptions.contains(methodDescription)) {
                    if (enteredMethod.equals(methodDescription))
                        return true;
                }
            }
            return false;
        }



        /**
         * A field counts as moving only when its owner has the subclass's qualified name and its
         * simple name equals one of the selected field names. Fields of other classes with the
         * same name are excluded.
         */
        private boolean isMovingField(JavaField javaField) {
            boolean ret = false; // assume; overrule
            // use original variable name
            JavaClass owningClass = javaField.getOwningClass();
            String subQualifiedName =
                getSubClassDescription().getQualifiedName();
            if (subQualifiedName.equals(owningClass.getQualifiedName())) {
                String variableName = javaField.getName();
                if (isNameOfMovingField(variableName))
                    ret = true;
            }
            return ret;
        }

        private boolean isNameOfMovingField(String name) {
            for (int i = 0; i < getFieldDescriptions().length; i++) {
                FieldDescription fieldDescription = getFieldDescriptions()[i];
                String movingFieldName = fieldDescription.getMemberName();
                if (name.equals(movingFieldName))
                    return true;
            }
            return false;
        }


        /**
         * The mask 7 clears the public, private and protected bits before the new access bit is
         * added. Methods without source, such as library methods, are left untouched.
         */
        private void changeAccessModifier(JavaMethod javaMethod,
                                          int newModifier) {
            SourceMethod sourceMethod =
                (SourceMethod) javaMethod.getSourceElement();
            if (sourceMethod != null) {
                // public | private | protected
                int modifiedFlags = 7;
                sourceMethod.removeModifiers(modifiedFlags);
                sourceMethod.addModifiers(newModifier);
            }
        }

        /**
         * The change is made on the whole declaration, so every variable declared in the same
         * statement gets the new access too.
         */
        private void changeAccessModifier(JavaField javaField,
                                          int newModifier) {
            SourceFieldVariable sourceFieldVariable =
                (SourceFieldVariable) javaField.getSourceElement();
            SourceFieldDeclaration sourceFieldDeclaration =
                (SourceFieldDeclaration) sourceFieldVariable.getParent();
            int modifiers = sourceFieldDeclaration.getModifiers();
            // clear public | private | protected
            int unaccessFlags = BitField.unset(modifiers, 7);
            sourceFieldDeclaration.setModifiers(unaccessFlags | newModifier);
        }

        /**
         * The counter is raised before the superclass visits the children, so every call and name
         * inside the body is seen as moving code.
         */
        protected void whenEnterMethodDeclaration(SourceMethod sourceMethod) {
            if (isMovingMethod(sourceMethod))
                _inMovingCode++;
            super.whenEnterMethodDeclaration(sourceMethod);
        }

        /**
         * Uses the same test as on entry, so the counter returns to its previous value. Methods
         * moving as abstract never raise it, so their bodies are treated as code that stays.
         */
        protected void whenExitMethodDeclaration(SourceMethod sourceMethod) {
            if (isMovingMethod(sourceMethod))
                _inMovingCode--;
        }

        /**
         * As for methods, the counter is raised before the initializer is visited, so references
         * in the initializer of a moving field are treated as moving code.
         */
        protected void whenEnterFieldVariable(SourceFieldVariable sourceFieldVariable) {
            if (isMovingField(sourceFieldVariable))
                _inMovingCode++;
            super.whenEnterFieldVariable(sourceFieldVariable);
        }

        protected void whenExitFieldVariable(SourceFieldVariable sourceFieldVariable) {
            if (isMovingField(sourceFieldVariable))
                _inMovingCode--;
            super.whenExitFieldVariable(sourceFieldVariable);
        }

        /**
         * Calls that do not resolve are skipped. Inside moving code, calls to methods that stay
         * are adjusted so the new class can reach them; outside, calls to moving methods are
         * checked so the subclass can still call them after the move.
         */
        protected void
            whenEnterMethodCallExpression(SourceMethodCallExpression sourceMethodCallExpression) {
            JavaMethod resolvedMethod =
                sourceMethodCallExpression.getResolvedMethod();
            if (resolvedMethod != null) {
                if (isInMovingCode()) {
                    if (!isMovingMethod(resolvedMethod)) {
                        JavaClass owningClass =
                            resolvedMethod.getOwningClass();
                        // if the moving method calls a static method
                        // in the subclass, make sure superclass can get to it.
                        if (owningClass.equals(_subSourceClass)) {
                            // is owned by original class
                            if (resolvedMethod.isStatic()) {
                                // if lhs of method call null, supply original class name
                                SourceExpression lhsOperand =
                                    sourceMethodCallExpression.getLhsOperand();
                                // Only unqualified calls get a qualifier: inserting the class name
                                // as the first child turns helper() into Sub.helper(). Calls that
                                // already have a left operand are left as they are.
                                if (lhsOperand == null) {
                                    SourceFactory factory =
                                        _subClassFile.getFactory();
                                    // get subclass name
                                    //   for top level classes: local/canonical name == FQN == class name
                                    //   for nested classes:    e.g., FQN may be Foo.Bar; local name List.Foo.Bar; class name Bar
                                    String subClassName =
                                        getSubClassDescription().getClassName();
                                    SourceSimpleNameExpression simpleNameExpression =
                                        factory.createSimpleNameExpression(subClassName);
                                    sourceMethodCallExpression.getChildren().add(0,
                                                                                 simpleNameExpression);
                                    _superNeedsToImportSub = true;
                                }
                                // change modifier on the static method to public
                                if (resolvedMethod.isPrivate() ||
                                    resolvedMethod.isProtected())
                                    changeAccessModifier(resolvedMethod,
                                                         1);
                            }

                        }
                        else {
                            // owned by another class -- check package accessibility
                            if (resolvedMethod.isPackagePrivate())
                                // method called by a method being moved is package-private
                                // make it protected
                                changeAccessModifier(resolvedMethod,
                                                     4);
                        }
                    }
                }
                else { // !isInMovingCode()
                    // A private method that moves would be invisible to the code left in the
                    // subclass; protected keeps it reachable through inheritance. Package-private
                    // and wider methods are left unchanged.
                    if (isMovingMethod(resolvedMethod)) {
                        // method being moved is called by other methods
                        // make it protected so the subclass can still call it
                        if (resolvedMethod.isPrivate())
                            changeAccessModifier(resolvedMethod,
                                                 4);
                    }
                }
            }
        }

        /**
         * Only names that resolve to fields are handled; locals, parameters and types pass through
         * unchanged.
         */
        protected void
            whenEnterSimpleNameExpression(SourceSimpleNameExpression sourceSimpleNameExpression) {
            JavaHasType resolvedObject =
                sourceSimpleNameExpression.getResolvedObject();
            if (resolvedObject instanceof JavaField) {
                JavaField resolvedField = (JavaField) resolvedObject;
                if (isInMovingCode()) {
                    // Only static subclass fields that stay behind are qualified; instance fields
                    // and fields of other classes keep their plain names.
                    if (!isMovingField(resolvedField) && resolvedField.isStatic() &&
                        resolvedField.getOwningClass().equals(_subSourceClass)) {
                        // insert subclass qualifier onto this ref -- e.g., `foo' referred to
                        // in moving code must be `MySubclass.foo'
                        SourceFactory factory = _subClassFile.getFactory();
                        String subClassName =
                            getSubClassDescription().getClassName(); // for top level classes: local/canonical name == FQN == class name
                        SourceExpression lhsExpression =
                            factory.createSimpleNameExpression(subClassName);
                        SourceDotExpression dotExpression =
                            factory.createDotReference(lhsExpression,
                                                       resolvedField.getName()); // returns DOT: < lhs > . < name >
                        SourceElement newElement = dotExpression;
                        // replace the field reference with this new dot expression:
                        //    foo -> MySubclass.foo
                        // get children of the parent list and replace the
                        // field reference with the new dot expression
                        SourceElement parent =
                            sourceSimpleNameExpression.getParent();
                        // The new dot expression is inserted at the old node's index before that
                        // node is removed, so its position among the parent's children is kept;
                        // for example x = count + 1 becomes x = Sub.count + 1.
                        List children = parent.getChildren();
                        int insertionPos =
                            children.indexOf(sourceSimpleNameExpression);
                        children.add(insertionPos, newElement);
                        sourceSimpleNameExpression.removeSelf();
                        _superNeedsToImportSub = true;
                        if (resolvedField.isPrivate() ||
                            resolvedField.isProtected())
                            changeAccessModifier(resolvedField,
                                                 1);
                    }
                }
                else {
                    // A private field that moves would be unreachable from the code left in the
                    // subclass, so it becomes protected; wider access is left unchanged.
                    if (isMovingField(resolvedField)) { // !isInMovingCode() - field being moved is referenced from other code
                        // make field protected, so the subclass can still reach it
                        if (resolvedField.isPrivate())
                            changeAccessModifier(resolvedField,
                                                 4);
                    }
                }
            }
        }
    }
}
