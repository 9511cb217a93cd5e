/*
 * Restricts a search to everything, one workspace, one project or one working set, chosen when the
 * scope is built through the static factories, since every constructor is private. mType records
 * which kind it is and which single target field is set; the others stay null. Only project and
 * working-set scopes actually narrow which projects count. Path checks narrow results only in
 * working-set scope, through that set's pattern filters for the given project. isValidPath turns a
 * URL into a path relative to the content set and hands it to isValidRelativePath.
 */
package oracle.jdevimpl.refactoring.search;

import java.net.URL;

import oracle.ide.model.ContentSet;
import oracle.ide.model.Project;
import oracle.ide.model.WorkingSet;
import oracle.ide.model.Workspace;
import oracle.ide.util.PatternFilters;

public final class Scope {
    public static final int TYPE_ALL             = 0x0;
    public static final int TYPE_WORKSPACE       = 0x1;
    public static final int TYPE_PROJECT         = 0x2;
    public static final int TYPE_WORKINGSET      = 0x3;
    /**
     * Decides which checks apply; it never changes after construction.
     */
    private int mType;
    private Workspace mWorkspace;
    private Project mProject;
    private WorkingSet mWorkingSet;

    /**
     * One shared TYPE_ALL instance with no target set, handed out by createDummyScope instead of
     * allocating a new scope.
     */
    public static final Scope DUMMY_SCOPE = new Scope();

    private Scope() {
        mType = TYPE_ALL;
    }

    private Scope(Workspace workspace) {
        mType = TYPE_WORKSPACE;
        mWorkspace = workspace;
    }
    
    private Scope(Project project) {
        mType = TYPE_PROJECT;
        mProject = project;
    }
    
    private Scope(WorkingSet workingSet) {
        mType = TYPE_WORKINGSET;
        mWorkingSet = workingSet;
    }

    public int getType() {
        return mType;
    }

    public WorkingSet getWorkingSet() {
        return mWorkingSet;
    }

    /**
     * Workspace scope accepts every project without looking at mWorkspace, so only project and
     * working-set scopes reject anything. A project scope built from a null project throws
     * NullPointerException here.
     */
    public boolean isValidProject(Project project) {
        switch (mType) {
        case TYPE_ALL:
        case TYPE_WORKSPACE:
            return true;
        case TYPE_PROJECT:
            return mProject.equals(project);
        case TYPE_WORKINGSET:
            return mWorkingSet.isIncluded(project);
        default:
            return true;
        }
    }
    
    /**
     * Return true if path is a valid relative path wrt project's content set
     */
    public boolean isValidRelativePath(Project project, String path) {
        // Starts as true so every scope type except a working set accepts any path.
        boolean ret = true;
        switch (mType) {
        case TYPE_ALL:
        case TYPE_WORKSPACE:
        case TYPE_PROJECT:
            //nothing to check
            break;
        case TYPE_WORKINGSET:
            PatternFilters patternFilters = mWorkingSet.getPatternFilters(project);
            // Null filters mean the working set sets no path limits for this project, so every
            // path passes.
            ret = patternFilters == null || patternFilters.isIncluded(path);
            break;
        default:
            break;
        }
        return ret;
     }
    
    public boolean isValidPath(Project project, ContentSet contentSet, URL url) {
        boolean ret = true;
        switch (mType) {
        case TYPE_ALL:
        case TYPE_WORKSPACE:
        case TYPE_PROJECT:
            //nothing to check
            break;
        case TYPE_WORKINGSET:
            String path = contentSet.toRelativePath(url);
            // When no relative path comes back, ret stays true and the URL is accepted.
            if (path != null) {
                ret = isValidRelativePath(project, path); 
            }
            break;
        default:
            break;
        }
        return ret;
     } 

    public static final Scope createDummyScope() {
        return DUMMY_SCOPE;
    }

    /**
     * Wraps a workspace; silentFindClassUsages uses this to search the whole workspace.
     */
    public static final Scope createApplicationScope(Workspace workspace) {
        return new Scope(workspace);
    }

    public static Scope createProjectScope(Project project) {
        return new Scope(project);
    }

    public static Scope createWorkingSetScope(WorkingSet workingSet) {
        return new Scope(workingSet);
    }
}
