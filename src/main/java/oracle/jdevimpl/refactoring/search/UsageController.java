/*
 * Starts "find usages" searches from an IDE action. update enables the action when the element at
 * the caret, found through ElementAt, is one of the supported kinds, or when there is none and
 * every selected element is a Node. handleEvent dispatches on the same kinds to a whenFind method.
 * The dialog-driven methods run a dialog, copy its choices into a search criteria with its Scope,
 * wrap that in a SearchOperationImpl, attach hints naming the searched members, and pass it to
 * BackgroundUsagesLogPage to run and display. Variable and file searches skip any dialog.
 * silentFindClassUsages also has no dialog and returns the page so a listener can follow the usage
 * tree.
 */
package oracle.jdevimpl.refactoring.search;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

import oracle.ide.Context;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.model.Element;
import oracle.ide.model.Node;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaField;
import oracle.javatools.parser.java.v2.model.JavaMember;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceVariable;
import oracle.jdeveloper.refactoring.criteria.SearchClassCriteria;
import oracle.jdeveloper.refactoring.criteria.SearchConstructorCriteria;
import oracle.jdeveloper.refactoring.criteria.SearchFieldCriteria;
import oracle.jdeveloper.refactoring.criteria.SearchFilesCriteria;
import oracle.jdeveloper.refactoring.criteria.SearchMethodCriteria;
import oracle.jdeveloper.refactoring.criteria.SearchVariableCriteria;
import oracle.jdeveloper.refactoring.model.ClassDescription;
import oracle.jdeveloper.refactoring.model.FieldDescription;
import oracle.jdeveloper.refactoring.model.MethodDescription;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdevimpl.refactoring.ElementAt;
import oracle.jdevimpl.refactoring.model.SearchOperationImpl;
import oracle.jdevimpl.refactoring.preview.BackgroundUsagesLogPage;

public class UsageController implements Controller {

    public UsageController() {
    }

    /**
     * Returns true once it has set the enabled state itself. With no context, workspace or
     * project, or with a caret element of a kind outside the listed cases, it returns false and
     * leaves the action untouched.
     */
    public boolean update(IdeAction action, Context context) {
        if (context != null && context.getWorkspace() != null && context.getProject() != null) {
            ElementAt elementAt = ElementAt.findElementAt(context);
            if (elementAt == null) {
                // The element at the caret was not found. Check whether the selected
                // elements are files and the find method can be invoked on them.
                Element[] selection = context.getSelection();

                if (selection == null || selection.length == 0) {
                    action.setEnabled(false);
                } else {
                    // A single non-Node disables the action, e.g. two Nodes plus one other element
                    // gives disabled.
                    for (Element element : selection) {
                        if (!(element instanceof Node)) {
                            action.setEnabled(false);
                            return true;
                        }
                    }
                    action.setEnabled(true);
                }
                return true;
            } else {
                int type = elementAt.getElementType();
                switch (type) {
                case 1: // class
                case 2: // constructor
                case 3: // method
                case 4: // field
                case 5: // local variable
                case 7: // field
                    action.setEnabled(true);
                    return true;
                }
            }
        }

        return false; // keep going, it may be enabled
    }

    /**
     * Returns true only after a search was started. A caret element whose kind none of the cases
     * match returns false. So does a selection containing any non-Node, and no search is started.
     */
    public boolean handleEvent(IdeAction action, Context context) {
        ElementAt elementAt = ElementAt.findElementAt(context);
        if (elementAt != null) {
            switch (elementAt.getElementType()) {
            // Uses the same kind codes as update; constructors and methods both arrive as
            // JavaMethod, but take different search paths.
            case 2: {
                JavaMethod javaMethod = (JavaMethod) elementAt.getJavaElement();
                whenFindConstructorUsages(context, javaMethod);
                return true;
            }
            case 3: {
                JavaMethod javaMethod = (JavaMethod) elementAt.getJavaElement();
                whenFindMethodUsages(context, javaMethod);
                return true;
            }
            case 1: {
                JavaClass javaClass = (JavaClass) elementAt.getJavaElement();
                whenFindClassUsages(context, javaClass);
                return true;
            }
            case 4: 
            case 7: {
                JavaField javaField = (JavaField) elementAt.getJavaElement();
                whenFindFieldUsages(context, javaField);
                return true;
            }
            case 5: {
                // Local variables come from getSourceElement rather than getJavaElement, and their
                // owning source file is passed along with them.
                SourceVariable sourceLocalVariable = (SourceVariable) elementAt.getSourceElement();
                SourceFile sourceFile = sourceLocalVariable.getOwningSourceFile();
                whenFindVariableUsages(context, sourceLocalVariable, sourceFile);
                return true;
            }
            }
        } else {
            // The element at the caret was not found. Check whether the selected
            // elements are files and the find method can be invoked on them.
            Collection<URL> urls = new ArrayList<URL>();

            // An empty selection leaves urls empty, and that empty collection is still searched.
            for (Element element : context.getSelection()) {
                if (!(element instanceof Node)) {
                    return false;
                }

                urls.add(((Node)element).getURL());
            }

            whenFindFileUsages(context, urls);
            return true;
        }
        return false;
    }

    /**
     * Constructor searches always include allocations and super/this calls. The dialog's
     * overloaded choice decides the hints: every constructor declared by the owning class, or only
     * this one.
     */
    public static void whenFindConstructorUsages(Context context, JavaMethod javaMethod) {

        FindMethodDialog findMethodDialog = new FindMethodDialog(context, javaMethod);

        if (findMethodDialog.runDialog()) {
            MethodDescription methodDescription = new MethodDescription(javaMethod);
            SearchConstructorCriteria criteria = new SearchConstructorCriteria(methodDescription);
            
           
            boolean overloadedMethods = findMethodDialog.hasSearchOverloaded();
            
            criteria.setIncludeAllocation(true);
            criteria.setIncludeSuperAndThis(true);
            criteria.setOverloadedMethods(overloadedMethods);
            criteria.setSearchInLibraries(findMethodDialog.hasSearchLibraries());
            criteria.setScope(findMethodDialog.getScope());

            SearchOperationImpl operation = new SearchOperationImpl(context, criteria);
            JavaMember[] elements;
            if (overloadedMethods) {
                //Make the users choice between overloaded methods explicit 
                JavaClass javaClass = javaMethod.getOwningClass();
                Collection javaConstructors = javaClass.getDeclaredConstructors();
                // Copies the raw collection into a JavaMember array, which setOperationHints
                // needs.
                elements = (JavaMember[]) javaConstructors.toArray(new JavaMember[javaConstructors.size()]);
            } else {
                elements = new JavaMember[] { javaMethod };
            }
            Util.setOperationHints(operation, elements);

            boolean replaceTab = findMethodDialog.hasUseNewTab();
            BackgroundUsagesLogPage.showUsages(operation, replaceTab);
        }
    }


    /**
     * Searches the whole workspace, excluding libraries, without a dialog, and always passes true
     * for the tab flag. The returned page lets the caller's listener track the usage tree as it is
     * built.
     */
    public static BackgroundUsagesLogPage silentFindClassUsages(Context context, ClassDescription classDescription, BackgroundUsagesLogPage.UsageTreeBuildingListener listener) {
        SearchClassCriteria criteria = new SearchClassCriteria(classDescription, true, true);
        Scope scope = Scope.createApplicationScope(context.getWorkspace());
        criteria.setIncludeLibraries(false);
        criteria.setScope(scope);

        // Fixed include flags. The fifth, which whenFindClassUsages ties to the find-members
        // choice, is false here.
        criteria.setInclude(false, false, true, true, false, true);

        SearchOperationImpl operation = new SearchOperationImpl(context, criteria);
        return BackgroundUsagesLogPage.showUsages(operation, true, listener);
    }
    
    /**
     * Opens the class dialog and, only if it is confirmed, builds the search from its choices.
     */
    public static void whenFindClassUsages(Context context, JavaClass javaClass) {

        FindClassDialog findClassDialog = new FindClassDialog(context, javaClass);

        if (findClassDialog.runDialog()) {
            boolean isSearchInComments = findClassDialog.hasSearchComments();
            boolean isSearchInNonJavafiles = findClassDialog.hasSearchNonJavaFiles();
            SearchClassCriteria criteria = 
                new SearchClassCriteria(ClassDescription.createClassDescription(javaClass),
                                        isSearchInComments, isSearchInNonJavafiles);
            boolean findClass = findClassDialog.hasFindClass();
            boolean findMembers = findClassDialog.hasFindMembers();
            boolean isIncludeLibraries = findClassDialog.hasSearchLibraries();
            boolean useNewTab = findClassDialog.hasUseNewTab();
            Scope scope = findClassDialog.getScope();

            // One find-class choice drives five of the six include flags together, while
            // find-members drives only the fifth. Class-only gives true,true,true,true,false,true.
            criteria.setInclude(findClass, findClass, findClass, findClass,
                                findMembers, findClass);
            criteria.setIncludeLibraries(isIncludeLibraries);
            criteria.setScope(scope);

            SearchOperationImpl operation = new SearchOperationImpl(context, criteria);
            // findMembers is also passed to the hints, so they match the member flag set just
            // above.
            Util.setOperationHints(operation, javaClass, findMembers);
            BackgroundUsagesLogPage.showUsages(operation, useNewTab);
        }
    }

    /**
     * Field search: comment, library and non-Java-file choices come straight from the dialog, and
     * the hints name only this field.
     */
    public static void whenFindFieldUsages(Context context, JavaField javaField) {

        FindFieldDialog findFieldDialog = new FindFieldDialog(context, javaField);

        if (findFieldDialog.runDialog()) {
            FieldDescription fieldDescription = new FieldDescription(javaField);
            SearchFieldCriteria criteria = new SearchFieldCriteria(fieldDescription);
            criteria.setSearchInComments(findFieldDialog.hasSearchComments());
            criteria.setSearchInLibraries(findFieldDialog.hasSearchLibraries());
            criteria.setSearchInNonJavaFiles(findFieldDialog.hasSearchNonJavaFiles());
            criteria.setScope(findFieldDialog.getScope());

            SearchOperationImpl operation = new SearchOperationImpl(context, criteria);
            Util.setOperationHints(operation, new JavaMember[] { javaField });
            boolean useNewTab = findFieldDialog.hasUseNewTab();
            BackgroundUsagesLogPage.showUsages(operation, useNewTab);
       }
    }

    /**
     * The dialog opens on the method's erasure. The criteria are built from the method the dialog
     * reports as searched, while the hints keep the erasure and the overloaded choice.
     */
    public static void whenFindMethodUsages(Context context, JavaMethod javaMethod) {
        JavaMethod erasure = javaMethod.getMethodErasure();
        FindMethodDialog findMethodDialog = new FindMethodDialog(context, erasure);

        if (findMethodDialog.runDialog()) {
            boolean overloaded = findMethodDialog.hasSearchOverloaded();
            boolean methodCalls = findMethodDialog.hasSearchMethodCalls();
            boolean methodOverrides = findMethodDialog.hasSearchMethodOverrides();
            JavaMethod searchedMethod = findMethodDialog.getSearchedMethod();
            MethodDescription methodDescription = new MethodDescription(searchedMethod);
            SearchMethodCriteria criteria = new SearchMethodCriteria(methodDescription, overloaded);
            // The overrides choice sets the declaration flag and the calls choice sets the
            // invocation flag, so each can be searched alone.
            criteria.setIncludeDeclaration(methodOverrides);
            criteria.setIncludeInvocation(methodCalls);
            criteria.setSearchInComments(findMethodDialog.hasSearchComments());
            criteria.setSearchInLibraries(findMethodDialog.hasSearchLibraries());
            criteria.setSearchInNonJavaFiles(findMethodDialog.hasSearchNonJavaFiles());
            criteria.setScope(findMethodDialog.getScope());

            SearchOperationImpl operation = new SearchOperationImpl(context, criteria);
            Util.setOperationHints(operation, erasure, overloaded);
            boolean useNewTab = findMethodDialog.hasUseNewTab();
            BackgroundUsagesLogPage.showUsages(operation, useNewTab);

        }
    }

    /**
     * Runs at once with no dialog and no scope set, passing false both as the criteria's third
     * argument and as the tab flag.
     */
    private static void whenFindVariableUsages(Context context, 
                                               SourceVariable sourceLocalVariable, 
                                               SourceFile sourceFile) {

        SearchVariableCriteria searchCriteria = new SearchVariableCriteria(sourceLocalVariable, 
                                                                           sourceFile, false);

        SearchOperationImpl operation = new SearchOperationImpl(context, searchCriteria);
        BackgroundUsagesLogPage.showUsages(operation, false);
    }

    /**
     * Searches for uses of the selected files by URL, with no dialog and false as the tab flag.
     */
    private static void whenFindFileUsages(Context context, Collection<URL> urls) {
        SearchFilesCriteria searchCriteria = 
            new SearchFilesCriteria(urls);

        SearchOperationImpl operation = new SearchOperationImpl(context, searchCriteria);
        BackgroundUsagesLogPage.showUsages(operation, false);
    }
}
