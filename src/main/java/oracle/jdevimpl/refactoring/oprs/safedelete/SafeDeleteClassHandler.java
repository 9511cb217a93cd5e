/*
 * Implements the class kind of safe delete for the refactoring framework; each override acts only
 * when the criteria's search type is TYPE_SAFEDELETE_CLASS and otherwise returns an empty or null
 * result. chooseURLs records, per file, the offset ranges of the classes being removed in a
 * MultiMap stored on the SearchOperation under KEY_RANGES_TO_DELETE. findUsages and getChanges
 * read that map back, so without chooseURLs on the same operation no usage is filtered out and no
 * whole file is deleted. findUsages reports class references outside those ranges, and getChanges
 * turns the request into whole-file deletions where no class survives and text removals for the
 * rest.
 */
package oracle.jdevimpl.refactoring.oprs.safedelete;

import java.awt.Point;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import oracle.ide.model.NodeFactory;
import oracle.ide.model.Project;
import oracle.ide.model.TextNode;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.util.MultiMap;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.refactoring.changes.DeleteNode;
import oracle.jdeveloper.refactoring.changes.RefactoringChange;
import oracle.jdeveloper.refactoring.changes.TextChange;
import oracle.jdeveloper.refactoring.criteria.SafeDeleteClassesCriteria;
import oracle.jdeveloper.refactoring.model.BaseUsageEntry;
import oracle.jdeveloper.refactoring.model.ProgressIndicator;
import oracle.jdeveloper.refactoring.model.SearchCriteria;
import oracle.jdeveloper.refactoring.model.SearchOperation;
import oracle.jdeveloper.refactoring.model.TextChangeBasedRefactoringHandler;
import oracle.jdeveloper.refactoring.model.UsageModel;
import oracle.jdeveloper.util.Helpers;
import oracle.jdevimpl.refactoring.handlers.JavaURLHelper;
import oracle.jdevimpl.refactoring.search.FindClassURLHandler;

public class SafeDeleteClassHandler extends TextChangeBasedRefactoringHandler {

    /**
     * Property key for the per-URL ranges map; chooseURLs, findUsages and getChanges all reach it
     * through getRangesToDelete.
     */
    private static final String KEY_RANGES_TO_DELETE = "RANGES_TO_DELETE";
    
    public SafeDeleteClassHandler() {
        super();
    }

    /**
     * Every override checks this first, because the framework may call the handler for other kinds
     * of search.
     */
    private static boolean isMyType(SearchOperation searchOperation) {
        int type = searchOperation.getCriteria().getSearchType();
        return type == SearchCriteria.TYPE_SAFEDELETE_CLASS;
    }
    
    @Override
    public Project[] getIncludedProjects(SearchOperation searchOperation, ProgressIndicator progressIndicator) {
        if (isMyType(searchOperation)) {
            SafeDeleteClassesCriteria criteria = (SafeDeleteClassesCriteria)searchOperation.getCriteria();
            // Delegates to the inherited overload with the criteria's qualified class names; other
            // search types get null.
            return getIncludedProjects(searchOperation, criteria.getFqClassNames());
        }
        return null;
    }

    /**
     * Returns the files that mention any requested class's simple name, or null when there are
     * none. Classes in the criteria's URLs are matched by qualified name first. Remaining names
     * are resolved through JavaManager, and names found by neither route are skipped.
     */
    @Override
    public HashSet chooseURLs(SearchOperation searchOperation, Project project, ProgressIndicator progressIndicator) {
        HashSet ret = new HashSet();
        if (isMyType(searchOperation)) {
            SafeDeleteClassesCriteria criteria = (SafeDeleteClassesCriteria)searchOperation.getCriteria();

            JavaManager javaManager = JavaManager.getJavaManager(project);

            // The set collapses duplicate names, so each requested class is handled once in the
            // URL pass.
            Collection<String> fqClassNames = new HashSet<String>(Arrays.asList(criteria.getFqClassNames()));
            Collection<String> foundClassNames = new HashSet<String>();
            MultiMap<URL, Point> rangesToDelete = getRangesToDelete(searchOperation);

            // first, process the classes found in the criteria's urls
            for (URL url : criteria.getUrls()) {
                SourceFile sourceFile = javaManager.getSourceFile(url);

                if (sourceFile != null) {
                    for (Object o : sourceFile.getSourceClasses()) {
                        SourceClass current = (SourceClass) o;
                        String fqClassName = current.getQualifiedName();

                        if (fqClassNames.contains(fqClassName)) {
                            foundClassNames.add(fqClassName);
                            addSourceClass(current, rangesToDelete, ret, searchOperation, project, progressIndicator);
                        }
                    }
                }
            }
            
            // lastly, look up the remaining classes by their qualified name
            fqClassNames.removeAll(foundClassNames);
            
            for (String fqClassName : fqClassNames) {
                SourceClass sourceClass = javaManager.getSourceClass(fqClassName);
                if (sourceClass != null) {
                    addSourceClass(sourceClass, rangesToDelete, ret, searchOperation, project, progressIndicator);
                }
            }
            
            // Storing the map is what lets the later phases see these ranges, since
            // getRangesToDelete does not store the empty map it creates.
            searchOperation.setProperty(KEY_RANGES_TO_DELETE, rangesToDelete);
        }
        return ret.isEmpty() ? null : ret;
    }
    
    /**
     * Strips everything up to the last '$' to get the simple name, so "Outer$Inner" becomes
     * "Inner". A name without '$' gives lastIndexOf -1, and substring(0) keeps it whole. The text
     * search on the simple name is broad, and findUsages narrows it later.
     */
    private void addSourceClass(SourceClass sourceClass, MultiMap<URL, Point> rangesToDelete, HashSet usages, SearchOperation searchOperation, Project project, ProgressIndicator progressIndicator) {
        String className = sourceClass.getName();
        int lastDollar = className.lastIndexOf('$');
        className = className.substring(lastDollar + 1);
        // collect the files that mention the simple class name
        HashSet javaURLsContaining = 
                JavaURLHelper.getJavaURLsContaining(searchOperation, project, className, false, false, progressIndicator);
        usages.addAll(javaURLsContaining);
        
        URL url = sourceClass.getOwningSourceFile().getURL();
        // The class's own offset range is recorded so that references inside the code being
        // deleted are not counted as usages.
        int startOffset = sourceClass.getStartOffset();
        int endOffset = sourceClass.getEndOffset();
        addRangeToDelete(rangesToDelete, url, startOffset, endOffset);
    }
    
    /**
     * For each requested name that resolves to a class, searches the given URLs for references. An
     * entry is kept only if its offset lies outside every range recorded for its URL, and names
     * that do not resolve add nothing. An empty result is what lets the controller delete without
     * asking.
     */
    @Override
    public UsageModel findUsages(SearchOperation searchOperation, Project project, URL[] urls, ProgressIndicator progressIndicator) {
        UsageModel ret = new UsageModel();
        if (isMyType(searchOperation)) {
            SafeDeleteClassesCriteria criteria = (SafeDeleteClassesCriteria)searchOperation.getCriteria();
            JavaManager javaManager = JavaManager.getJavaManager(project);
            String[] fqClassNames = criteria.getFqClassNames();
            MultiMap<URL, Point> rangesToDelete = getRangesToDelete(searchOperation);
            for (int i = 0; i < fqClassNames.length; ++i) {
                String fqClassName = fqClassNames[i];
                SourceClass classToDelete = javaManager.getSourceClass(fqClassName);
                if (classToDelete != null) {
                    String packageName = classToDelete.getPackageName();
                    UsageModel usageModel = 
                        FindClassURLHandler.searchClass(progressIndicator, 
                                                        project, urls, 
                                                        fqClassName, packageName, 
                                                        true, true, true, true, true, false, false);
                    ArrayList usageEntries = usageModel.getUsageEntries();
                    for (int j = 0; j < usageEntries.size(); ++j) {
                        BaseUsageEntry entry = (BaseUsageEntry)usageEntries.get(j);
                        URL url = entry.getURL();
                        int offset = entry.getOffset();
                        if (!isInRangeToDelete(rangesToDelete, url, offset)) {
                            // usages inside the code being deleted do not count
                            ret.addUsageEntry(entry);
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * First pass: a file in the ranges map is deleted whole only when every class it contains is
     * requested, and those classes are then dropped from the list so no text edit targets a file
     * being deleted. For example, X.java with P and Q becomes one DeleteNode when both are
     * requested; requesting only P yields a TextChange that replaces P's range with "".
     */
    @Override
    public RefactoringChange[] getChanges(SearchOperation searchOperation, UsageModel usageModel, Project project) {
        RefactoringChange[] refChanges = new RefactoringChange[0];
        if (isMyType(searchOperation)) {
            SafeDeleteClassesCriteria criteria = (SafeDeleteClassesCriteria)searchOperation.getCriteria();
            ArrayList<URL> urlsToDelete = new ArrayList<URL>();
            
            String[] fqClassNames = criteria.getFqClassNames();
            // Copied into a mutable list because names are removed from it as their files are
            // scheduled.
            ArrayList<String> classesToDelete = new ArrayList<String>(Arrays.asList(fqClassNames));
            JavaManager javaManager = JavaManager.getJavaManager(project);
            MultiMap<URL, Point> rangesToDelete = getRangesToDelete(searchOperation);
            Set<URL> urls = rangesToDelete.keySet();
            for (URL url : urls) {
                SourceFile sourceFile = javaManager.getSourceFile(url);
                // URLs in the map come from classes' owning files, so a parsed source file is
                // expected here.
                Collection containedSourceClasses = sourceFile.getSourceClasses();
                boolean canDeleteURL = true;
                for (Iterator itContainedSourceClasses = containedSourceClasses.iterator(); itContainedSourceClasses.hasNext();) {
                    SourceClass containedSourceClass = (SourceClass)itContainedSourceClasses.next();
                    String containedClassName = containedSourceClass.getQualifiedName();
                    // A single surviving class is enough to keep the file, so only the affected
                    // classes' text is edited.
                    if (!classesToDelete.contains(containedClassName)) {
                        canDeleteURL = false;
                    }
                }
                if (canDeleteURL) {
                    // delete URL
                    urlsToDelete.add(url);
                    // remove classes, handled by the file deletion
                    for (Iterator itContainedSourceClasses = containedSourceClasses.iterator(); itContainedSourceClasses.hasNext();) {
                        SourceClass containedSourceClass = (SourceClass)itContainedSourceClasses.next();
                        String name = containedSourceClass.getQualifiedName();
                        classesToDelete.remove(name);
                    }
                }
            }
            
            Collection<RefactoringChange> allChanges = new ArrayList<RefactoringChange>();
            // create delete actions for all entire files (can be one class or many classes) 
            for (URL url : urlsToDelete) {
                allChanges.add(new DeleteNode(project, url));
            }
            // create delete actions for all classes 
            for (String fqClassName : classesToDelete) {
                SourceClass sourceClass = javaManager.getSourceClass(fqClassName);
                // Names that no longer resolve to a class produce no change.
                if (sourceClass == null) {
                    continue;
                }
                URL url = sourceClass.getOwningSourceFile().getURL();
                TextNode textNode = (TextNode)NodeFactory.find(url);
                int startOffset = sourceClass.getStartOffset();
                int endOffset = sourceClass.getEndOffset();
                // Replacing the class's start-to-end range with an empty string removes its whole
                // declaration from the text.
                TextChange textChange = new TextChange(textNode, startOffset, endOffset, "", true);
                allChanges.add(textChange);
            }
            
            refChanges = allChanges.toArray(new RefactoringChange[allChanges.size()]);

            for (URL url : urlsToDelete) {
                Helpers.removeClasses(project, url);
            }
        }
        return refChanges;
    }

    /**
     * Bounds are inclusive on both ends, so with a range (100, 250) offsets 100 and 250 both count
     * as inside. A URL with no ranges gives false.
     */
    private boolean isInRangeToDelete(MultiMap<URL, Point> rangesToDelete, URL url, int offset) {
        boolean ret = false;
        Collection<Point> ranges = rangesToDelete.get(url);
        if (ranges != null) {
            for (Point point : ranges) {
                if (point.x <= offset && offset <= point.y) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }
    
    private void addRangeToDelete(MultiMap<URL, Point> rangesToDelete, URL url,
                                  int startOffset, int endOffset) {
        Collection ranges = rangesToDelete.get(url);
        // A Point serves as a (start, end) pair. Point equality compares x and y, so a class
        // reached twice records its range only once.
        Point range = new Point(startOffset, endOffset);
        if (ranges == null || !ranges.contains(range)) {
            rangesToDelete.add(url, range);
        }
    }

    /**
     * Returns the stored map or, if none is stored, a new empty map that is not saved; only
     * chooseURLs writes it back to the operation.
     */
    private MultiMap<URL, Point> getRangesToDelete(SearchOperation searchOperation) {
        MultiMap<URL, Point> rangesToDelete =
            (MultiMap<URL, Point>)searchOperation.getProperty(KEY_RANGES_TO_DELETE);
        if (rangesToDelete == null) {
            rangesToDelete = new MultiMap<URL, Point>();
        }
        return rangesToDelete;
    }
}
