/*
 * Enables and runs a safe-delete action for the class, method or field at the current context, and
 * offers static entry points for deleting whole files or sets of classes. update decides whether
 * the action is enabled, and handleEvent dispatches on the element kind to a builder that wraps
 * the target in a search criteria and a SearchOperationImpl. Every path ends in
 * doSafeDelete(SearchOperationImpl, SearchCriteria). That method searches for remaining usages and
 * refactors at once when none are found; otherwise it lets the user ignore them or view them.
 * Class deletions first work out which owning files keep no surviving class, so those files can be
 * deleted as wholes.
 */
package oracle.jdevimpl.refactoring.oprs.safedelete;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.dialogs.WizardLauncher;
import oracle.ide.exception.ChangeVetoException;
import oracle.ide.model.Element;
import oracle.ide.model.Folder;
import oracle.ide.model.Locatable;
import oracle.ide.model.Project;
import oracle.ide.model.UpdateMessage;
import oracle.ide.model.VetoableSubject;
import oracle.ide.model.Workspaces;
import oracle.ide.navigator.NavigatorWindow;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceMemberVariable;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.refactoring.criteria.SafeDeleteClassesCriteria;
import oracle.jdeveloper.refactoring.criteria.SafeDeleteFieldCriteria;
import oracle.jdeveloper.refactoring.criteria.SafeDeleteMethodCriteria;
import oracle.jdeveloper.refactoring.dialogs.SafeDeleteFailedDialog;
import oracle.jdeveloper.refactoring.model.ClassDescription;
import oracle.jdeveloper.refactoring.model.FieldDescription;
import oracle.jdeveloper.refactoring.model.MethodDescription;
import oracle.jdeveloper.refactoring.model.SearchCriteria;
import oracle.jdeveloper.refactoring.model.SearchResults;
import oracle.jdeveloper.refactoring.model.UsageModel;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdevimpl.refactoring.ElementAt;
import oracle.jdevimpl.refactoring.model.SearchOperationImpl;
import oracle.jdevimpl.refactoring.preview.UsagesLogPage;

public class JavaSafeDeleteController implements Controller {
    public JavaSafeDeleteController() {
        super();
    }
    
   
    /**
     * Always returns true after setting the enabled state, except for a NavigatorWindow view,
     * where it returns false and leaves the enabled state untouched. The action is enabled only
     * when the context has a workspace and a project, an element is found, its kind is 1, 3, 4 or
     * 7, and Util.canRefactor accepts its owning file's URL.
     */
    public boolean update(IdeAction ideAction, Context context) {
        boolean canHandle = false;
        if (context != null && context.getWorkspace() != null &&
            context.getProject() != null) {
            Object target = context.getView();
            if (target instanceof NavigatorWindow) {
                return false;
            }

            ElementAt elementAt = ElementAt.findElementAt(context);
            if (elementAt != null) {
                // These kinds are the same ones handleEvent dispatches on, so an enabled action
                // always reaches a handler.
                switch (elementAt.getElementType()) {
                case 1:
                case 3:
                case 4:
                case 7: {
                    SourceElement sourceElement = elementAt.getSourceElement();
                    if (sourceElement != null) {
                        SourceFile owningFile =
                            sourceElement.getOwningSourceFile();
                        URL url = owningFile.getURL();
                        if (Util.canRefactor(url)) {
                            canHandle = true;
                        }
                    }
                    break;
                }
                }
            }
        }
        // Reaching this line with no matching element disables the action, because canHandle stays
        // false.
        ideAction.setEnabled(canHandle);
        return true;
    }

    /**
     * Casts the found source element according to its kind and starts the matching safe delete.
     * Returns true whenever a kind was handled, whatever the deletion's outcome, and false when no
     * element is found or its kind is not handled.
     */
    public boolean handleEvent(IdeAction ideAction, Context context) {
        boolean ret = false;
        ElementAt elementAt = ElementAt.findElementAt(context);
        if (elementAt != null) {
            switch (elementAt.getElementType()) {
            case 1: {
                SourceClass sourceSourceClass =
                    (SourceClass)elementAt.getSourceElement();
                whenSafeDeleteClass(context, sourceSourceClass);
                ret = true;
                break;
            }
            case 3: {
                SourceMethod sourceMethod =
                    (SourceMethod)elementAt.getSourceElement();
                whenSafeDeleteMethod(context, sourceMethod);
                ret = true;
                break;
            }
            // Kinds 4 and 7 are both handled as member variables.
            case 4:
            case 7: {
                SourceMemberVariable sourceMemberVariable =
                    (SourceMemberVariable)elementAt.getSourceElement();
                whenSafeDeleteField(context, sourceMemberVariable);
                ret = true;
                break;
            }
            }
        }
        return ret;
    }


    /**
     * Requires a non-empty selection, because its first element is used to find the owning folder
     * that is checked for every URL. Every URL is passed on as a file to delete, but classes are
     * collected only from Java sources that JavaManager parses and whose removal the folder
     * allows. For example, urls [A.java, notes.txt] give the classes of A.java while both URLs go
     * to doSafeDelete.
     */
    public static boolean safeDeleteFiles(Context context, URL[] urls) {
        Element[] selectedIdeElements = context.getSelection();
        Folder ownerFolder =
            Workspaces.findOwner(selectedIdeElements[0], context);

        Project project = context.getProject();
        JavaManager javaManager = JavaManager.getJavaManager(project);

        ArrayList classesToDelete = new ArrayList();
        for (int i = 0; i < urls.length; i++) {
            URL url = urls[i];
            if (Util.isJavaSource(url)) {
                SourceFile sourceFile = javaManager.getSourceFile(url);
                // updateMessage returns false when the folder refuses or vetoes removal; that
                // file's classes are then left out of the class list.
                if (sourceFile != null &&
                    updateMessage(url, ownerFolder, selectedIdeElements)) {
                    List sourceClasses = sourceFile.getSourceClasses();
                    for (int j = 0; j < sourceClasses.size(); j++) {
                        SourceClass sourceClass =
                            (SourceClass)sourceClasses.get(j);
                        classesToDelete.add(sourceClass);
                    }
                }
            }
        }
        SourceClass[] classesArray =
            (SourceClass[])classesToDelete.toArray(new SourceClass[classesToDelete.size()]);
        return doSafeDelete(context, urls, classesArray);
    }


    /**
     * An empty array returns false without any search. Owning file URLs go into a set, so a file
     * holding two requested classes is checked once. A file is scheduled for deletion only if
     * every class JavaManager lists for it is requested. For example, if A.java holds A and A2,
     * deleting only A removes just A's text, while deleting both schedules A.java itself.
     */
    public static boolean safeDeleteClasses(Context context, SourceClass[] sourceClasses) {
        boolean ret = false;
        if (sourceClasses.length != 0) {
            // gather all URLs
            HashSet affectedUrls = new HashSet(sourceClasses.length);
            for (int i = 0; i < sourceClasses.length; i++) {
                SourceClass sourceClass = sourceClasses[i];
                SourceFile owningSourceFile = sourceClass.getOwningSourceFile();
                URL url = owningSourceFile.getURL();      
                affectedUrls.add(url);
            }
            
            // get all the files to be deleted
            JavaManager javaManager = JavaManager.getJavaManager(context.getProject());
            // Membership is tested against the same SourceClass objects the caller passed in.
            HashSet classesToDelete = new HashSet(Arrays.asList(sourceClasses));
            HashSet urlsToDelete = new HashSet();
            for (Iterator iterator = affectedUrls.iterator(); iterator.hasNext();) {
                URL url = (URL)iterator.next();
                boolean deleteFile = true;
                // The URL came from a class's owning file, so the code expects JavaManager to
                // return a parsed file for it.
                SourceFile sourceFile = javaManager.getSourceFile(url);
                List classesInFile = sourceFile.getSourceClasses();
                for (int i = 0; deleteFile && i < classesInFile.size(); i++) {
                    SourceClass sourceClass = (SourceClass)classesInFile.get(i);
                    if (!classesToDelete.contains(sourceClass)) {
                        // not all classes within the file are scheduled for delete
                        deleteFile = false;
                    }
                }
                if (deleteFile) {
                    // no class of this file will survive - schedule whole file
                    urlsToDelete.add(url);
                }
            }
            URL[] urlsArrayToDelete = (URL[])urlsToDelete.toArray(new URL[urlsToDelete.size()]);
            ret = doSafeDelete(context, urlsArrayToDelete, sourceClasses);
        }
        return ret;
    }

    /**
     * The primary class deletes its whole file together with all classes in it. Any other class is
     * passed with an empty URL array, so no file is removed and only that class's text goes.
     */
    private static void whenSafeDeleteClass(final Context context, SourceClass sourceSourceClass) {
        SourceFile sourceFile = sourceSourceClass.getOwningSourceFile();
        SourceClass mainClass = sourceFile.getSourcePrimaryClass();
        if (mainClass == sourceSourceClass) {
            // delete the whole file
            doSafeDelete(context, sourceFile);
        } else {
            // delete only this nested class
            doSafeDelete(context, new URL[] {}, new SourceClass[] { sourceSourceClass });
        }
    }

    /**
     * Delete all classes within a file
     */
    private static boolean doSafeDelete(final Context context, SourceFile sourceFile) {
        // Every class of the file is listed along with the file's URL, so a usage of any of them
        // is reported before the file is removed.
        ArrayList classesToDelete = new ArrayList();
        Collection classes = sourceFile.getSourceClasses();
        for (Iterator iterator = classes.iterator(); iterator.hasNext();) {
            SourceClass sourceClass = (SourceClass)iterator.next();
            classesToDelete.add(sourceClass);
        }
        SourceClass[] classesArray =
            (SourceClass[])classesToDelete.toArray(new SourceClass[classesToDelete.size()]);
        URL[] urls = new URL[] { sourceFile.getURL() };
        return doSafeDelete(context, urls, classesArray);
    }

    /**
     * Describes the method as a MethodDescription inside a SafeDeleteMethodCriteria and runs the
     * shared search-then-delete flow, returning its result.
     */
    public static boolean whenSafeDeleteMethod(final Context context,
                                        SourceMethod sourceMethod) {
        MethodDescription methodDescription =
            new MethodDescription(sourceMethod);
        SearchCriteria criteria = new SafeDeleteMethodCriteria(methodDescription);
        SearchOperationImpl searchOperation = new SearchOperationImpl(context 
                                                                  ,criteria);
        Util.setOperationHints(searchOperation, sourceMethod, false);

        return doSafeDelete(searchOperation, criteria);
    }


    /**
     * Same flow as whenSafeDeleteMethod, but for a member variable through FieldDescription and
     * SafeDeleteFieldCriteria.
     */
    public static boolean whenSafeDeleteField(final Context context,
                                        SourceMemberVariable sourceMemberVariable) {
        FieldDescription fieldDescription =
            new FieldDescription(sourceMemberVariable);
        SearchCriteria criteria =
            new SafeDeleteFieldCriteria(fieldDescription);
        SearchOperationImpl searchOperation =
            new SearchOperationImpl(context, criteria);
        Util.setOperationHints(searchOperation, sourceMemberVariable, false);
        
        return doSafeDelete(searchOperation, criteria);
    }

    /**
     * Converts each class to a ClassDescription and packs the URLs and descriptions into a single
     * SafeDeleteClassesCriteria. SafeDeleteClassHandler later reads it back by search type to find
     * usages and build the changes.
     */
    private static boolean doSafeDelete(final Context context, URL[] urls, SourceClass[] classesToDelete) {
        int classCount = classesToDelete.length;
        ClassDescription[] classDescriptions = new ClassDescription[classCount];
        for (int i = 0; i < classCount; i++) {
            SourceClass sourceClass = classesToDelete[i];
            classDescriptions[i] = ClassDescription.createClassDescription(sourceClass);
        }
        SafeDeleteClassesCriteria safeDeleteClassesCriteria = new SafeDeleteClassesCriteria(urls, classDescriptions);
        SearchOperationImpl searchOperation =
            new SearchOperationImpl(context, safeDeleteClassesCriteria);
        return doSafeDelete(searchOperation, safeDeleteClassesCriteria);
    }

    /**
     * Null search results return false. When there are no usage entries the refactoring runs
     * directly. When usages exist without a UI, it returns false with nothing deleted. Otherwise a
     * dialog asks the user: Ignore runs the refactoring anyway, any other confirmed choice shows
     * the usages log and returns false, and a cancelled dialog falls through to false.
     */
    private static boolean doSafeDelete(SearchOperationImpl searchOperation, SearchCriteria criteria) {
        SearchResults searchResults =
            searchOperation.search();
        if (searchResults != null) {
            UsageModel usageModel = searchResults.getUsageModel();
            ArrayList usageEntries = usageModel.getUsageEntries();
            if (usageEntries.isEmpty()) {
                return searchOperation.doRefactoring();
            } else {
                // Without a UI there is no one to confirm ignoring the usages, so the delete is
                // refused.
                if (!Ide.getIdeArgs().getCreateUI()) {
                    return false;
                }
                String title = criteria.getLongTitle();
                SafeDeleteFailedDialog dialog =
                    new SafeDeleteFailedDialog(title, "f1_jrf_ddelete_html");
                if (WizardLauncher.runDialog(dialog)) {
                    if(dialog.isIgnorePressed()) {
                        return searchOperation.doRefactoring();
                    } else {
                        UsagesLogPage.showUsages(searchOperation, true);
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Finds the first selected Locatable whose URL equals url. If none matches, or there is no
     * owner folder, removal counts as allowed. Otherwise the folder must pass canRemove, and a
     * VetoableSubject folder must also let fireCanRemoveChild through. A ChangeVetoException
     * thrown by a listener turns into false.
     */
    private static boolean updateMessage(URL url, Folder ownerFolder,
                                  Element[] selection) {
        Element element = null;
        for (int i = 0; i < selection.length; i++) {
            Element elem = selection[i];
            if (elem instanceof Locatable) {
                Locatable locatable = (Locatable)elem;
                if (url.equals(locatable.getURL())) {
                    element = elem;
                    break;
                }
            }
        }
        if (element != null && ownerFolder != null) {
            if (!ownerFolder.canRemove(element)) {
                return false;
            }
            try {
                if (ownerFolder instanceof VetoableSubject) {
                    UpdateMessage.fireCanRemoveChild(((VetoableSubject)ownerFolder), element);
                }
            } catch (ChangeVetoException cve) {
                return false;
            }
        }
        return true;
    }
}
