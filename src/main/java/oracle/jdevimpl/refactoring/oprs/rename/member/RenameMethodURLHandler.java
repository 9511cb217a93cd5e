package oracle.jdevimpl.refactoring.oprs.rename.member;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.ide.Context;
import oracle.ide.model.Project;
import oracle.ide.util.MultiMap;
import oracle.javatools.buffer.ExpiredTextBufferException;
import oracle.javatools.parser.java.v2.SourceFactory;
import oracle.javatools.parser.java.v2.common.CommonUtilities;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaElement;
import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.JavaMember;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceAnnotation;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceImport;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceName;
import oracle.javatools.parser.java.v2.model.doc.SourceDocReference;
import oracle.javatools.parser.java.v2.model.doc.SourceDocTextFragment;
import oracle.javatools.parser.java.v2.model.expression.SourceAssignmentExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceListExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceMethodCallExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceSimpleNameExpression;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.java.util.SourceElementAsList;
import oracle.jdeveloper.java.util.SourceElementHandle;
import oracle.jdeveloper.refactoring.criteria.RenameMethodCriteria;
import oracle.jdeveloper.refactoring.criteria.SearchMethodCriteria;
import oracle.jdeveloper.refactoring.model.BaseUsageEntry;
import oracle.jdeveloper.refactoring.model.MethodDescription;
import oracle.jdeveloper.refactoring.model.ProgressIndicator;
import oracle.jdeveloper.refactoring.model.SearchCriteria;
import oracle.jdeveloper.refactoring.model.SearchOperation;
import oracle.jdeveloper.refactoring.model.URLRefactoringHandler;
import oracle.jdeveloper.refactoring.model.UsageEntry;
import oracle.jdeveloper.refactoring.model.UsageModel;
import oracle.jdeveloper.refactoring.util.RefactoringCommandSupport;
import oracle.jdeveloper.refactoring.util.SourceElementEntry;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdeveloper.usage.UsageArb;
import oracle.jdevimpl.refactoring.handlers.JavaURLHelper;
import oracle.jdevimpl.refactoring.search.Scope;

/**
 * Handler for the Rename Method operation
 */
public class RenameMethodURLHandler extends URLRefactoringHandler
{
    /**
     * doChanges switches on these usage types, so each kind of entry needs its own distinct value.
     */
    private static final int USAGE_SOURCE_NAME = 1000;
    private static final int USAGE_STATIC_IMPORT = 1001;
    private static final int USAGE_DOC_REFERENCE = 1002;
    private static final int USAGE_DOC_FRAGMENT = 1003;
    
    private static final int USAGE_ANNOTATION = 1004;
    
    // == URLRefactoringHandler implementation ================================

    /**
     * Get the projects in which to search.
     * 
     * @category URLRefactoringHandler implementation
     */
    public Project[] getIncludedProjects(SearchOperation search, ProgressIndicator monitor)
    {
        Project[] includedProjects = null;

        SearchCriteria criteria = search.getCriteria();
        int searchType = criteria.getSearchType();
        // Any other search type leaves the result null.
        switch (searchType) {
        case SearchCriteria.TYPE_SEARCH_METHOD:
            SearchMethodCriteria searchMethodCriteria = (SearchMethodCriteria)criteria;
            MethodDescription methodDescription = searchMethodCriteria.getMethodDescription();
            includedProjects = getIncludedProjects(search, methodDescription, searchMethodCriteria.getScope());
            break;
        case SearchCriteria.TYPE_RENAME_METHOD:
            RenameMethodCriteria renameMethodCriteria = (RenameMethodCriteria)criteria;
            methodDescription = renameMethodCriteria.getMethodDescription();
            // The rename branch never takes a scope from the criteria; it always uses a dummy
            // scope.
            includedProjects = getIncludedProjects(search, methodDescription, Scope.createDummyScope());
            break;
        }

        return includedProjects;
    }

    /**
     * Get the projects in which to search.
     */
    static Project[] getIncludedProjects(SearchOperation search, MethodDescription methodDescription, Scope scope)
    {
        Project[] includedProjects;
        
        Context context = search.getContext();
        Project project = context.getProject();
        JavaManager javaManager = JavaManager.getJavaManager(project);
        JavaMethod javaMethod = methodDescription.getJavaMethod(javaManager);
        // With a search hint file, only the context's project is searched. The method is still
        // resolved first in that case.
        if (search.getSearchHintFile() != null) {
            includedProjects = new Project[] {project};
        } else {
            String fqClassName = javaMethod.getOwningClass().getQualifiedName();
            includedProjects = getIncludedProjects(search, scope, fqClassName);
        }
        
        return includedProjects;
    }

    /**
     * Choose the URLs in which to search in a project. The typical 
     * implementation looks for files in the project that contain 
     * the name of the declared element. Other implementations may 
     * not prune the files at all.
     * 
     * The project may be null if files outside any project
     * are to be searched.
     * 
     * @category URLRefactoringHandler implementation
     */
    public HashSet chooseURLs(SearchOperation search, Project project, ProgressIndicator monitor)
    {
        HashSet urls = null;
        
        SearchCriteria criteria = search.getCriteria();
        int searchType = criteria.getSearchType();
        // Any other search type leaves the result null.
        switch (searchType) {
        case SearchCriteria.TYPE_SEARCH_METHOD:
            SearchMethodCriteria searchMethodCriteria = (SearchMethodCriteria)criteria;
            MethodDescription methodDescription = searchMethodCriteria.getMethodDescription();
            urls = chooseUrls(search, 
                              project, 
                              monitor, 
                              methodDescription, 
                              searchMethodCriteria.isSearchInLibraries(),
                              searchMethodCriteria.getScope());
            break;
        case SearchCriteria.TYPE_RENAME_METHOD:
            RenameMethodCriteria renameMethodCriteria = (RenameMethodCriteria)criteria;
            methodDescription = renameMethodCriteria.getMethodDescription();
            urls = chooseUrls(search, project, monitor, methodDescription, false, Scope.createDummyScope());
            break;
        }

        return urls;
    }

    /**
     * Choose the URLs in which to search in a project. 
     */
    static HashSet chooseUrls(SearchOperation search, 
                              Project project, 
                              ProgressIndicator monitor, 
                              MethodDescription methodDescription,
                              boolean searchInLibraries, 
                              Scope scope)
    {
        HashSet urls = null;
        
        JavaManager javaManager = JavaManager.getJavaManager(project);
        JavaMethod javaMethod = methodDescription.getJavaMethod(javaManager);
        // get the owning class and the method name
        JavaClass owningClass = javaMethod.getOwningClass();
        String methodName = javaMethod.getName();
        String[] simpleNames;
        // For a single-element annotation, uses can be written as @A(x) without the name value at
        // all. The annotation's name is therefore the only text a file is sure to contain.
        if (owningClass.isAnnotation() && "value".equals(methodName)) {
            // If the method is an annotation's value() method,
            // then either the method or the annotation will be renamed
            //
            // However, since these may be non-unique, we search for the
            // annotation name, within the search scope.
            //
            // TODO: We could use some heuristics here to only search in 
            // compilation units that might make use of the annotation.
            
            simpleNames = new String[] { owningClass.getName() };
        } else {
            simpleNames = new String[] { methodName };
        }
        
        urls = JavaURLHelper.getJavaURLsContaining(search, 
                                                   project, 
                                                   simpleNames, 
                                                   searchInLibraries, 
                                                   false, 
                                                   scope, 
                                                   monitor);
        
        return urls;
    }

    /**
     * Find the usages.
     * 
     * @category URLRefactoringHandler implementation
     */
    public UsageModel findUsages(SearchOperation search, Project project, URL[] urls, ProgressIndicator monitor)
    {
        UsageModel usageModel = null;
        
        SearchCriteria criteria = search.getCriteria();
        int searchType = criteria.getSearchType();
        // Any other search type leaves the result null.
        switch (searchType) {
        case SearchCriteria.TYPE_SEARCH_METHOD:
            SearchMethodCriteria searchMethodCriteria = (SearchMethodCriteria)search.getCriteria();
            MethodDescription methodDescription = searchMethodCriteria.getMethodDescription();
            boolean includeInvocation = searchMethodCriteria.isIncludeInvocation();
            boolean includeDeclaration = searchMethodCriteria.isIncludeDeclaration();
            boolean includeComments = searchMethodCriteria.isSearchInComments();
            boolean includeOverloaded = searchMethodCriteria.isOverloadedMethods();
            // A plain search includes overridden methods but excludes the owning class's own
            // declaration (includeSelf is false).
            usageModel = findUsages(project, urls, monitor, methodDescription,
                                    includeInvocation, includeDeclaration, includeComments,
                                    includeOverloaded, true, false);
            break;

        case SearchCriteria.TYPE_RENAME_METHOD:
            RenameMethodCriteria renameMethodCriteria = (RenameMethodCriteria)search.getCriteria();
            methodDescription = renameMethodCriteria.getMethodDescription();
            includeComments = renameMethodCriteria.isSearchInComments();
            // The rename path searches invocations, declarations and the owning class itself.
            // includeOverridden is false, but overriding declarations are still found by the
            // declaration case's exact-signature lookup, and calls to them are found through
            // isSameMethod.
            usageModel = findUsages(project, urls, monitor, methodDescription,
                                    true, true, includeComments,
                                    false, false, true);
            break;
        }
        
        return usageModel; 
    }

    /**
     * Find the usages.
     */
    static UsageModel findUsages(Project project, 
                                 URL[] urls, 
                                 ProgressIndicator monitor, 
                                 MethodDescription methodDescription,
                                 boolean includeInvocation, 
                                 boolean includeDeclaration, 
                                 boolean includeComments,
                                 boolean includeOverloaded, 
                                 boolean includeOverridden, 
                                 boolean includeSelf)
    {
        UsageModel usageModel = new UsageModel();
        
        // Cancelling stops the loop early and returns the usages found so far. The step text
        // counts down the remaining URLs: with 5 URLs it shows 5, 4, 3, 2, 1.
        for (int i= 0; i < urls.length && !monitor.isUserCancelled(); i++) {
            URL url = urls[i];
            String step = UsageArb.format(1, urls.length - i);
            monitor.setProgressStepText(step);
            
            // Parse the URL, and look for references
            findUsages(project, url, methodDescription,
                       includeInvocation, includeDeclaration, includeComments,
                       includeOverloaded, includeOverridden, includeSelf, usageModel);
           
        }
        
        return usageModel; 
    }

    /**
     * Find the usages in a single url.
     * 
     * @param project the current project
     * @param url the url to search in
     * @param methodDescription the description of the method to process
     * @param includeInvocation true if method invocations should be processed
     * @param includeDeclaration true if type declarations should be processed
     * @param includeComments true if javadoc comments should be processed
     * @param includeOverloaded true if overloaded methods should be processed
     * @param includeOverridden true if overridden methods should be processed
     * @param includeSelf true if the method's owning class should be processed
     * @param usageModel the objected found.
     */
    public static void findUsages(Project project, 
    		                      URL url, 
    		                      MethodDescription methodDescription,
                                  boolean includeInvocation, 
                                  boolean includeDeclaration, 
                                  boolean includeComments,
                                  boolean includeOverloaded, 
                                  boolean includeOverridden, 
                                  boolean includeSelf, 
                                  UsageModel usageModel)
    {
        JavaManager javaManager = JavaManager.getJavaManager(project);
        JavaMethod javaMethod = methodDescription.getJavaMethod(javaManager);
        String methodName = javaMethod.getName();
        Collection parameters = javaMethod.getParameters();
        JavaType[] parameterTypes = null;
        
        JavaClass owningClass = javaMethod.getOwningClass();
        
        // These hold methods already rejected by isSameMethod. Like the matching set, they are
        // rebuilt for each URL.
        HashSet knownInvalidMethods = new HashSet();
        HashSet knownMatchingMethods = new HashSet();
        
        // Turning the flag off sends a static method through the overloaded-only path or the
        // exact-method path.
        if (includeOverridden && javaMethod.isStatic()) {
            // Static methods cannot be overridden
            includeOverridden = false;
        }
        
        // knownMatchingMethods depends on the flags. With both set, it holds every method of that
        // name in the owning class. With overridden only, it holds those whose parameter types
        // match. With overloaded only, it holds those that differ, plus the original. With
        // neither, it holds just the original.
        if (includeOverloaded || includeOverridden) {
            Collection methods = owningClass.getMethods(methodName);

            // With both flags set, signatures are not compared, so parameterTypes stays null here.
            // It is computed lazily later if needed.
            if (includeOverridden && includeOverloaded) {
                // Add the methods to the set of known methods
                // There is no need to examine other elements
                knownMatchingMethods.addAll(methods);
            } else {
                // Only overridden or only overloaded methods: compare the signatures
                parameterTypes = javaMethod.getParameterTypes();
                // Collect the methods with the same name whose signatures
                // match (overridden) or do not match (overloaded) the method.
                Iterator iterator = methods.iterator();
                while (iterator.hasNext()) {
                    JavaMethod method = (JavaMethod)iterator.next();
                    
                    if ((includeOverridden && includeOverloaded) ||
                        (includeOverridden &&  
                         CommonUtilities.matchMethod(method, parameterTypes)) ||
                        (includeOverloaded &&
                         !CommonUtilities.matchMethod(method, parameterTypes))) {
                        knownMatchingMethods.add(method);
                    }
                }
                
                // Make sure that the original method is added to the list,
                if (!includeOverridden && includeOverloaded) {
                    // The signature test excludes the original method in the overloaded-only case,
                    // so it is added back explicitly.
                    knownMatchingMethods.add(javaMethod);
                }
            }
        } else {
            knownMatchingMethods.add(javaMethod);
        }

        boolean isAnnotation = owningClass.isAnnotation();
        Pattern pattern = null;
        
        SourceFile sourceFile = javaManager.getSourceFile(url);
        // A URL without a Java source file contributes no usages.
        if (sourceFile != null) {
            // The switch below handles exactly these kinds, each by casting to the element type it
            // expects.
            int[] elementKinds = 
                new int[] { 
                            // Search method invocations
                            20,
                            
                            // Search declaration types to pick up overriding methods
                            3,

                            // Search static method imports
                            14,
                            
                            // Search for docs @link references
                            66,
                            
                            // Search docs tags for pattern
                            68,
                            
                            // Search annotation method assignments
                            1
                           };
            
            // We use a recursive list to simplify the search within
            // a source file.
            List sourceElements = SourceElementAsList.asList(sourceFile, elementKinds);
    
            // size() is read on every pass because the doc reference case removes elements from
            // this list while it is being walked.
            for (int i = 0; i < sourceElements.size(); i++) {
                SourceElement sourceElement = (SourceElement)sourceElements.get(i);
                switch (sourceElement.getSymbolKind()) {
                case 1:
                    // Process annotation method assignments, such as
                    //   SourceAnnotation(folder = 'bla', value = blub'')
                    //
                    // Note that the methoodName may be annotation's value, 
                    // so that we don't check for it here.

                    if (isAnnotation) {
                        SourceAnnotation sourceAnnotation = (SourceAnnotation)sourceElement;
                        SourceListExpression argumentList = sourceAnnotation.getArgumentList();
                        List children = argumentList.getChildren();
                        for (int j = 0; j < children.size(); j++) {
                            SourceExpression expr = (SourceExpression)children.get(j);
                            switch (expr.getSymbolKind()) {
                            // Named arguments match on the text of the left operand, e.g. x in
                            // @A(x = 5).
                            case 48:
                                SourceAssignmentExpression assignment = (SourceAssignmentExpression)expr;
                                SourceExpression firstOperand = assignment.getFirstOperand();
                                if (firstOperand != null) {
                                    // The annotation being used is not compared with the owning
                                    // annotation type; only the argument name is checked.
                                    if (methodName.equals(firstOperand.getText())) {
            							SourceElementEntry usage = new SourceElementEntry(project, 
        							                                                      expr, 
        							                                                      USAGE_ANNOTATION);
                                        usageModel.addUsageEntry(usage);
                                    }
                                }
                                break;
                                
                            // Any other argument is an unnamed single value, e.g. @A(5). It is
                            // recorded only when the method being renamed is value.
                            default:
                                // Must be the value() method
                                if ("value".equals(methodName)) {
                                    SourceElementEntry usage = new SourceElementEntry(project, 
                                                                                      expr, 
                                                                                      USAGE_ANNOTATION);
                                    usageModel.addUsageEntry(usage);
                                }
                                break;
                            }
                        }
                    }
                    break;
    
                case 3:
                    if (includeDeclaration) {
                        // To find overridden methods, let's first find all classes 
                        // that could override the method ....
                        SourceClass sourceClass = (SourceClass)sourceElement;
                        // Only subtypes of the owning class can hold overriding declarations.
                        if (sourceClass.isSubtypeOf(owningClass)) {
                            // The owning class itself is not processed, 
                            // unless includeSelf is specified.
                            if (includeSelf || !sourceClass.equals(owningClass)) {
                                // The owning class's own declaration is recorded only with
                                // includeSelf, which the rename path sets.
                                if (includeOverloaded) {
                                    //  we need to find all methods which match the name.
                                    Collection methods = sourceClass.getMethods(methodName);
                                    Iterator iterator = methods.iterator();
                                    while (iterator.hasNext()) {
                                        JavaMethod thatMethod = (JavaMethod)iterator.next();
                                        SourceMethod sourceMethod = (SourceMethod)thatMethod.getSourceElement();
                                        // Methods with no source element have no name to rewrite
                                        // and are skipped.
                                        if (sourceMethod != null) {
                                            // Only methods whose source sits in this class are
                                            // recorded, so each declaration is recorded when its
                                            // own class is visited.
                                            if (sourceClass.equals(sourceMethod.getOwningClass())) {
                                                SourceName sourceName = sourceMethod.getNameElement();
                                                SourceElementEntry usage = new SourceElementEntry(project, 
                                                                                                  sourceName, 
                                                                                                  USAGE_SOURCE_NAME);
                                                usage.setUsageTypeCode(0);
                                                usageModel.addUsageEntry(usage);
                                            }
                                        }
                                    }
                                } else {
                                    // This may already be set by the signature-comparison path
                                    // above.
                                    if (parameterTypes == null) {
                                        parameterTypes = javaMethod.getParameterTypes();
                                    }
                                    // Looks up an exact signature match only, so only declarations
                                    // with the same parameter types are recorded.
                                    JavaMethod thatMethod = sourceClass.getMethod(methodName, parameterTypes);
                                    if (thatMethod != null) {
                                        SourceMethod sourceMethod = (SourceMethod)thatMethod.getSourceElement();
                                        if (sourceMethod != null) {
                                            if (sourceClass.equals(sourceMethod.getOwningClass())) {
                                                SourceName sourceName = sourceMethod.getNameElement();
                                                SourceElementEntry usage = new SourceElementEntry(project, 
                                                                                                  sourceName, 
                                                                                                  USAGE_SOURCE_NAME);
                                                usage.setUsageTypeCode(0);
                                                usageModel.addUsageEntry(usage);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;

                case 14:
                    if (includeInvocation) {
                        SourceImport sourceImport = (SourceImport)sourceElement;
                        if (sourceImport.isStatic()) {
                            SourceName sourceName = sourceImport.getNameElement();
                            String name = sourceName.getName();
                            // endsWith is only a cheap text filter. The file is compiled only
                            // after it passes, and the imported elements decide the match.
                            if (name.endsWith(methodName)) {
                                sourceFile.compile();
                                
                                Collection importedElements = sourceImport.getImportedElements();
                                Iterator iterator = importedElements.iterator();
                                while (iterator.hasNext()) {
                                    JavaElement javaElement = (JavaElement)iterator.next();
                                    // Only imported methods are considered. Other elements brought
                                    // in by the same static import are ignored.
                                    if (javaElement.getElementKind() == 8) {
                                        JavaMethod importedMethod = (JavaMethod)javaElement;
                                        boolean matchesMethod;
                                        // With overloads, any imported method of the same name
                                        // matches. Otherwise only the identical method does.
                                        if (includeOverloaded) {
                                            // Overloaded methods must have the same name
                                            matchesMethod = javaMethod.getName().equals(importedMethod.getName());
                                        } else {
                                            // Non-overloaded methoods must be identical
                                            matchesMethod = importedMethod.equals(javaMethod);
                                        }
                                        if (matchesMethod) {
                                            SourceElementEntry usage = new SourceElementEntry(project, 
                                                                                              sourceName, 
                                                                                              USAGE_STATIC_IMPORT);
                                            usageModel.addUsageEntry(usage);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
    
                // Process calls
                case 20:
                    if (includeInvocation) {
                        SourceName sourceName = (SourceName)sourceElement;
                        String thatName = sourceName.getName();
                        if (methodName.equals(thatName)) {
                            SourceElement parent = sourceName.getParent();
                            // Only names that belong to a method call expression count. Other uses
                            // of the same identifier are skipped.
                            if (parent.getSymbolKind() == 53) {
                                SourceMethodCallExpression sourceMethodCallExpression = (SourceMethodCallExpression)parent;
                                // Cheap arity filter before resolving the call. It is skipped for
                                // overloads, which may have any arity, and for varargs, where
                                // foo(int...) called as foo(1, 2, 3) has three arguments but one
                                // parameter.
                                if (includeOverloaded || javaMethod.isVarargs() || 
                                    parameters.size() == sourceMethodCallExpression.getArgumentCount()) {
                                    // When the receiver resolves to a type with a different name,
                                    // the break leaves the switch without recording a usage. An
                                    // unresolved receiver or type falls through to method
                                    // resolution.
                                    if (owningClass.isFinal()) {
                                        // If the declaring class is final, the receiver
                                        // type must be that class.
                                        JavaHasType lhs = sourceMethodCallExpression.getResolvedLhs();
                                        if (lhs != null) {
                                            JavaType lhsType = lhs.getResolvedType(); 
                                            if (lhsType != null && !owningClass.getName().equals(lhsType.getName())) {
                                                break;
                                            }
                                        }
                                    }
                                    // A call that does not resolve to a method is never recorded.
                                    JavaMethod resolvedMethod = sourceMethodCallExpression.getResolvedMethod();
                                    if (resolvedMethod != null) {
                                        // Compare the erasure of the resolved method with the known methods
                                        JavaMethod methodErasure = resolvedMethod.getMethodErasure();
                                        // The erasure is compared so that a call on a generic
                                        // instantiation still matches the declared method. The set
                                        // lookup is the fast path, and isSameMethod then walks the
                                        // overridden methods.
                                        if (knownMatchingMethods.contains(methodErasure) ||
                                            isSameMethod(methodErasure, 
                                                         knownMatchingMethods, 
                                                         knownInvalidMethods)) {
                                            SourceElementEntry usage = new SourceElementEntry(project, 
                                                                                              sourceName, 
                                                                                              USAGE_SOURCE_NAME);
                                            usage.setUsageTypeCode(1);
                                            usageModel.addUsageEntry(usage);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
    
                case 66:
                    // Whether or not the reference matches, its children are removed from the list
                    // afterwards, so this loop never visits them separately.
                    SourceDocReference sourceDocReference = (SourceDocReference)sourceElement;
                    String text = null;
                    try {
                        text = sourceDocReference.getText();
                    } catch (ExpiredTextBufferException ete) {
                        // An expired buffer yields empty text, so the name test fails and no usage
                        // is recorded. The children are still removed.
                        text = "";
                    }
                     
                    if (text.indexOf(methodName) != -1) {
                        // Get the resolved member
                        JavaMember resolvedMember = sourceDocReference.getResolvedMember();
                        if (resolvedMember != null && 
                            resolvedMember.getElementKind() == 8) {
                            JavaMethod resolvedMethod = (JavaMethod)resolvedMember;
                            
                            // Unless overloads are wanted, the parameter count must match before
                            // the set and override checks run. Unlike calls, varargs get no
                            // exception here.
                            if ((includeOverloaded ||
                                 parameters.size() == resolvedMethod.getParameters().size()) &&
                                 (knownMatchingMethods.contains(resolvedMethod) ||
                                  isSameMethod(resolvedMethod, knownMatchingMethods, knownInvalidMethods))) {
                                SourceElementEntry usage = new SourceElementEntry(project, 
                                                                                  sourceDocReference, 
                                                                                  USAGE_DOC_REFERENCE);
                                usageModel.addUsageEntry(usage);
                            }
                        }
                    }
                    // We always need to remove the children
                    sourceElements.removeAll(sourceDocReference.getChildren());
                    break;
    
                case 68:
                    if (includeComments) {
                        SourceDocTextFragment sourceDocTextFragment = (SourceDocTextFragment)sourceElement;
                        text = sourceDocTextFragment.getText();
                        if (text.indexOf(methodName) != -1) {
                            if (pattern == null) {
                                // The pattern is compiled once per URL, on the first fragment that
                                // contains the name. The word boundaries stop foo from matching
                                // inside foobar, and quote() makes the name match literally.
                                pattern = Pattern.compile("\\b(" + Pattern.quote(methodName) + ")\\b");
                            }
                            Matcher matcher = pattern.matcher(text);
                            while (matcher.find()) {
                                int fromOffset = matcher.start(1);
                                int toOffset = matcher.end(1);
                                
                                // The entry's offset is absolute: fragment start plus match start.
                                // The user object keeps the offsets relative to the fragment.
                                // Example: a fragment at 120 with a match at 5..8 gives an entry
                                // at 125, length 3, and the stored offsets 5 and 8.
                                int startOffset = sourceDocTextFragment.getStartOffset();
                                
                                // Fake use entry for the text range:
                                // - the offsets in the user object are relative to the start of the text fragment
                                // - the source element is stored in the user object as a handle,
                                //   since the document text fragment itself may expire.
                                UsageEntry usageEntry = new UsageEntry(project, 
                                                                       url,
                                                                       startOffset + fromOffset, 
                                                                       toOffset - fromOffset,
                                                                       USAGE_DOC_FRAGMENT, 
                                                                       UsageEntry.VALIDITY_RANGE);
                                // The user object layout { handle, from, to } is what doChanges
                                // and renameMemberInComments read back.
                                SourceElementHandle handle = new SourceElementHandle(sourceDocTextFragment);
                                Object[] userObject = new Object[] { handle, 
                                                                     new Integer(fromOffset), 
                                                                     new Integer(toOffset) 
                                                                   };
                                usageEntry.setUserObject(userObject);
                                usageModel.addUsageEntry(usageEntry);
                            }
                        }
                    }
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * Test if the given foundMethod is the same as the given prototype.
     * The prototype is generally the one that the user selected as
     * the one that should be processed.
     * 
     * @param foundMethod the method to be tested if it is the same as the given prototype
     * @param prototypeSet the true matches, which are assumed to be included in 
     *         a set of parsed source files.
     * @param nonPrototypeSet the set of those methods which have already been tested, and failed.
     * @return true if the given foundMethod is the the same as the prototype method, false
     *         otherwise.
     */
    private static boolean isSameMethod(JavaMethod foundMethod, 
                                        HashSet prototypeSet,
                                        HashSet nonPrototypeSet)
    {
        // Both sets are changed as a side effect. Matches are added to prototypeSet, so the
        // caller's contains() fast path hits on later lookups of the same method. The caches only
        // live for one file's search.
        if (prototypeSet.contains(foundMethod.getSourceElement())) {
            return true;
        } else if (nonPrototypeSet.contains(foundMethod)) {
            return false;
        } else {
            // Only the overridden methods reported for foundMethod are compared against the
            // prototype set.
            Collection overriddenMethods = foundMethod.getOverriddenMethods();

            Iterator iterator = overriddenMethods.iterator();
            while (iterator.hasNext()) {
                JavaMethod overriddenMethod = (JavaMethod)iterator.next();
                if (prototypeSet.contains(overriddenMethod)) {
                    // The match is cached in the prototype set, so later calls that reach this
                    // method stop at the caller's contains() check.
                    prototypeSet.add(foundMethod);
                    return true;
                }
            }
            
            nonPrototypeSet.addAll(overriddenMethods);
            return false;
        }
    }
    
    /**
     * Do the real work
     * @category URLRefactoringHandler implementation
     */
    public boolean doChanges(SearchOperation search, UsageModel model, Project project)
    {
        // Implement the refactoring
        boolean ret = false;
        
        SearchCriteria criteria = search.getCriteria();
        RenameMethodCriteria renameMethodCriteria = (RenameMethodCriteria)criteria;
        MethodDescription methodDescription = renameMethodCriteria.getMethodDescription();
        String memberNameAfter = renameMethodCriteria.getMemberNameAfter();
        
        RefactoringCommandSupport refactoringCommandSupport = new RefactoringCommandSupport();
        // All edits are gathered in one command support instance and then either committed
        // together or aborted together.
        try {
            // Changes are applied before commit. Any exception, including one from
            // getSourceElementOrThrow, aborts every pending change.
            doChanges(model, refactoringCommandSupport, methodDescription, memberNameAfter);
            refactoringCommandSupport.setSearchOperation(search);
            Context context = search.getContext();
            ret = refactoringCommandSupport.commit(context, 
                                                   RefactoringArb.getString(215));
        } catch (Exception e) {
            // Abort the pending changes on any failure.
            e.printStackTrace();
            refactoringCommandSupport.abort();
        }

        return ret;
    }
    /**
     * Do the real work
     * @category URLRefactoringHandler implementation
     */
    static void doChanges(UsageModel model,
                          RefactoringCommandSupport refactoringCommandSupport, 
                          MethodDescription methodDescription, 
                          String memberNameAfter)
    {
        String fqClassName = methodDescription.getFqClassName();
        ArrayList usageEntries = model.getUsageEntries();
        // In most cases, there are no docs tags, so that
        // the map is going to stay empty.
        MultiMap docTextFragments = new MultiMap();
        
        // Doc text fragment entries are not applied inside this loop. They are grouped per
        // fragment and rewritten after it, so that several occurrences in one fragment end up in a
        // single replacement.
        for (int i= 0; i < usageEntries.size(); i++) {
            BaseUsageEntry baseUsageEntry = (BaseUsageEntry)usageEntries.get(i);
    
            // Entries the user excluded are skipped.
            if (baseUsageEntry.isIncluded()) {
                switch (baseUsageEntry.getUsageType()) {
                case USAGE_SOURCE_NAME:
                    // Just change the SourceName of a method declaration
                    // or a method invocation.
                    SourceElementEntry entry = (SourceElementEntry)baseUsageEntry;
                    SourceName sourceName = (SourceName)entry.getSourceElementOrThrow();
                    // The transaction starts on the element before its text is changed.
                    refactoringCommandSupport.beginTransaction(sourceName);
                    sourceName.setText(memberNameAfter);
                    break;
                    
                case USAGE_ANNOTATION:
                    // Change either the annotation method's name, 
                    // or an assignment to annotation method.
                    entry = (SourceElementEntry)baseUsageEntry;
                    SourceExpression sourceExpression = (SourceExpression)entry.getSourceElementOrThrow();
                    SourceFile owningSourceFile = sourceExpression.getOwningSourceFile();
                    // Annotation and doc reference edits open the transaction on the whole owning
                    // file, because they replace nodes rather than set text.
                    refactoringCommandSupport.beginTransaction(owningSourceFile);
                    SourceFactory factory = owningSourceFile.getFactory();
                    SourceSimpleNameExpression simpleNameExpression = factory.createSimpleNameExpression(memberNameAfter);
                    switch (sourceExpression.getSymbolKind()) {
                    case 48:
                        SourceAssignmentExpression assignmentExpr = (SourceAssignmentExpression)sourceExpression;
                        SourceExpression firstOperand = assignmentExpr.getFirstOperand();
                        // Renaming to "value" drops the assignment and keeps only its right
                        // operand, using the single-element shorthand: @A(x = 5) becomes @A(5).
                        // The operand is cloned because the original belongs to the expression
                        // being replaced.
                        if ("value".equals(memberNameAfter)) {
                            //  remove the assignment, and use the second operand directly
                            SourceExpression secondOperand = assignmentExpr.getSecondOperand();
                            SourceElement exprClone = secondOperand.cloneSelf(owningSourceFile);
                            sourceExpression.replaceSelf(exprClone);
                        } else {
                            firstOperand.replaceSelf(simpleNameExpression);
                        }
                        break;
                        
                    default:
                        // This was the value default, and now we are really 
                        // going to rename the annotation.
                        
                        // clone and replace the original by an assignment
                        SourceExpression exprClone = (SourceExpression)sourceExpression.cloneSelf(owningSourceFile);
                        // A bare argument was the shorthand for value(). Renaming that method
                        // turns it into an explicit assignment to the new name: @A(5) renamed to x
                        // becomes @A(x = 5). The clone is needed because the original argument is
                        // what gets replaced.
                        SourceAssignmentExpression assignment = factory.createAssignment(6, simpleNameExpression, exprClone);
                        sourceExpression.replaceSelf(assignment);
                        break;
                    }
                    
                    break;

                case USAGE_STATIC_IMPORT:
                    // Change the static import name to the fully
                    // qualified new method name
                    entry = (SourceElementEntry)baseUsageEntry;
                    sourceName = (SourceName)entry.getSourceElementOrThrow();
                    refactoringCommandSupport.beginTransaction(sourceName);
                    // The static import is rebuilt from the described class name, e.g. p.C plus
                    // bar gives p.C.bar.
                    sourceName.setText(fqClassName + "." + memberNameAfter);
                    break;

                case USAGE_DOC_REFERENCE:
                    // Replace the doc reference by one to the renamed method
                    entry = (SourceElementEntry)baseUsageEntry;
                    SourceDocReference sourceDocReference = (SourceDocReference)entry.getSourceElementOrThrow();
                    owningSourceFile = sourceDocReference.getOwningSourceFile();
                    refactoringCommandSupport.beginTransaction(owningSourceFile);
                    factory = owningSourceFile.getFactory();
                    // The reference is rebuilt from the class name, the new name and the described
                    // parameter types rather than edited in place.
                    SourceDocReference newSourceDocReference = factory.createDocReference(fqClassName, 
                                                                                          memberNameAfter,
                                                                                          methodDescription.getParameterTypes());
                    sourceDocReference.replaceSelf(newSourceDocReference);
                    break;

                case USAGE_DOC_FRAGMENT:
                    // Collect the non-null entries.
                    UsageEntry usageEntry = (UsageEntry)baseUsageEntry;
                    Object userObject = usageEntry.getUserObject();
                    Object[] objects = (Object[])userObject;
                    SourceElementHandle handle = (SourceElementHandle)objects[0];
                    SourceDocTextFragment sourceDocTextFragment = (SourceDocTextFragment)handle.getElement();
                    // Fragments that can no longer be found through their handle are dropped
                    // silently.
                    if (sourceDocTextFragment != null) {
                        docTextFragments.add(sourceDocTextFragment, objects);
                    }
                    break;
                default:
                    break;
                }
            }
        }
        // This runs after every other entry type has been applied. It is a no-op when no doc
        // fragment entries were included.
        renameMemberInComments(docTextFragments, memberNameAfter);
    }

    /**
     * Rename the method name occurrence in documentation comments to the new name
     * @param docTextFragments keys are entries of type SourceDocTextFragment 
     *        (which can hold multiple occurrences of simple method names), values 
     *        are lists of user object arrays holding the fragment handle
     *        and the start and end offsets of an occurrence. 
     * @param memberNameAfter the new method name, ie. the replacement string
     */
    static void renameMemberInComments(MultiMap docTextFragments, String memberNameAfter)
    {
        // Go forwards through the tags ...
        // handle the references in reverse sequence
        // to avoid problems with the offsets.
        Set keys = docTextFragments.keySet();
        for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
            SourceDocTextFragment sourceDocTextFragment = (SourceDocTextFragment)iterator.next();
            // The stored offsets are relative to this fragment's text. The whole fragment is
            // rebuilt once and replaced once, however many occurrences it holds.
            String oldText = sourceDocTextFragment.getText();
            StringBuffer newText = new StringBuffer(oldText);
            List userObjects = docTextFragments.get(sourceDocTextFragment);

            // sort back to front
            Collections.sort(userObjects, new Comparator() {
                public int compare(Object o1, Object o2)
                {
                    Object[] objects1 = (Object[])o1;
                    Object[] objects2 = (Object[])o2;
                    // Swap the usual orders ...
                    int from1 = ((Integer)objects1[1]).intValue();
                    int from2 = ((Integer)objects2[1]).intValue();;
                    // Descending order by start offset. Offsets are non-negative positions within
                    // one fragment, so the difference cannot overflow.
                    return from2 - from1;
                }
            });
            
            // Entries are applied from the highest start offset down, so each replacement leaves
            // the offsets of earlier, not yet replaced ranges valid. Example: in "foo x foo",
            // renaming foo to bar2 hits 6..9 and then 0..3; in forward order the second range
            // would have moved right by one.
            for (int i =0; i < userObjects.size(); i++) {
                // ... and replace the names, from back to front.
                Object[] objects = (Object[])userObjects.get(i);

                int fromOffset = ((Integer)objects[1]).intValue();
                int toOffset = ((Integer)objects[2]).intValue();
                newText.replace(fromOffset, toOffset, memberNameAfter);
            }

            // Construct a new document text fragment and use it to replace the old one
            
            SourceFile owningSourceFile = sourceDocTextFragment.getOwningSourceFile();
            SourceFactory factory = owningSourceFile.getFactory();
            SourceDocTextFragment newDocTextFragment = factory.createDocTextFragment(newText.toString());
            sourceDocTextFragment.replaceSelf(newDocTextFragment);
        }
    }

	/**
	 * Uses the same flags as the rename path: invocations, declarations and the owning class
	 * itself, with overloaded and overridden methods excluded.
	 */
	public static UsageModel searchMethod(Project project, URL[] urls,
			ProgressIndicator monitor, MethodDescription methodDescription,
			boolean includeComments) {
        return findUsages(project, urls, monitor, methodDescription,
                true, true, includeComments,
                false, false, true);
	}
    
}
