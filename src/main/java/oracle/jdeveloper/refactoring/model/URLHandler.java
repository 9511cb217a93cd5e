package oracle.jdeveloper.refactoring.model;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import oracle.ide.Context;
import oracle.ide.model.ContentSet;
import oracle.ide.model.Project;
import oracle.ide.model.Workspace;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.jdeveloper.model.DependencyCache;
import oracle.jdeveloper.model.PathsConfiguration;
import oracle.jdevimpl.refactoring.search.Scope;

/**
 * Base for handlers that pick the projects to search, choose URLs within each project and search
 * those URLs for usages.
 */
public abstract class URLHandler
{
  
  /**
   * Return a list of projects that should be searched.
   * @return A list of projects that should be searched; this default returns null.
   */
  public Project[] getIncludedProjects(SearchOperation searchOperation,
                                       ProgressIndicator progressIndicator)
  {
    return null;
  }

  /**
   * Choose the URLs of the given project to be searched.
   */
  public abstract HashSet chooseURLs(SearchOperation searchOperation,
                                     Project         includedProject,
                                     ProgressIndicator progressIndicator);

  /**
   * Apply this handler to the given URLs
   */
  public abstract UsageModel findUsages(SearchOperation searchOperation,
                                        Project         includedProject,
                                        URL[]           urls,
                                        ProgressIndicator progressIndicator);
  
  /**
   * Convenience method for the common case of searching for a single symbol.  
   */
  public static Project[] getIncludedProjects(SearchOperation searchOperation,
                                              String          fqClassName)
  {
    return getIncludedProjects(searchOperation, new String[] {fqClassName});
  }

  /**
   * Convenience method that finds projects using any of the given qualified classnames.
   */
  public static Project[] getIncludedProjects(SearchOperation searchOperation,
                                              String[]        fqClassNames)
  {
    return getIncludedProjects(searchOperation, Scope.createDummyScope(), fqClassNames);
  }


  /**
   * Allows finding of projects using more than one name.
   * @param searchOperation From where to find the context and workspace.
   * @param scope The scope that may restrict the search to the current project or a working set.
   * @param fqClassNames Fully qualified class names. Basically anything that may exist in a project.
   */
  public static Project[] getIncludedProjects(SearchOperation searchOperation,
                                              Scope scope,
                                              String... fqClassNames)
  {
    Project[] ret = null;      
    try {
        final Context context = searchOperation.getContext();
        // A project scope limits the search to the context's current project, with no dependency
        // lookup.
        if (scope.getType()==Scope.TYPE_PROJECT) {
            ret = new Project[] {context.getProject()};
        } else
        if (scope.getType()==Scope.TYPE_WORKINGSET && scope.getWorkingSet().getExcludedProjectList()!=null) {
            final Workspace workspace = context.getWorkspace();
            final ArrayList<Project> projects = new ArrayList<>();
            
            for (final Iterator i = workspace.getChildren(); i.hasNext();)
            {
                Object o = i.next();
                
                if (o instanceof Project)
                {
                    final Project project = (Project)o;
                    
                    // Skip projects that aren't in the working set
                    if (scope.isValidProject(project))
                        projects.add(project);
                }
            }
            ret = projects.toArray(new Project[projects.size()]);
        } else {
            // Otherwise start from the projects the dependency cache reports as using any of the
            // names, then filter them.
            final DependencyCache deps = DependencyCache.getInstance(context);
            final Collection<Project> results = deps.getProjectsUsing(context, fqClassNames);
            final ArrayList<Project> projects = new ArrayList<>(results);

            // Remove projects outside the scope and projects that cannot contain the hint package.
            final String hintPackage = searchOperation.getSearchHintPackage();
            for (final Iterator<Project> i = projects.iterator(); i.hasNext(); ) {
                final Project project = i.next();
                if (!scope.isValidProject(project) || !canContainPackage(project, hintPackage)) {
                    // Iterator.remove lets the list be filtered in place without a
                    // ConcurrentModificationException.
                    i.remove();
                }
            }
            ret = projects.toArray(new Project[projects.size()]);
        }
    } catch (InterruptedException x) {
        // An interrupted lookup gives null rather than a partial list, so callers must handle
        // null.
        ret = null;
    }

    return ret;
  }

  /**
   * Returns true if no package is given or if the package exists under one of the
   * project's Java source roots.
   * @param project The project that will be inspected for the given package name (or path).
   * @param hintPackage The package being searched for.
   */
  private static final boolean canContainPackage(final Project project, final String hintPackage) {
    // A null hint places no restriction on the project.
    if (hintPackage == null) {
        return true;
    }

    final PathsConfiguration paths = PathsConfiguration.getInstance(project);
    final ContentSet contentSet = paths.getJavaContentSet();
    for (Iterator<URL> i = contentSet.getAllRootDirs().iterator(); i.hasNext();) {
        URL root = i.next();
        // The dotted package maps to a directory below each Java source root, e.g.
        // com.example.util becomes com/example/util.
        URL packageUrl = URLFactory.newDirURL(root, hintPackage.replace('.', '/'));
        String path = contentSet.toRelativePath(packageUrl);
        // Both conditions must hold: the directory maps back to a path relative to the content
        // set, and it exists. The first matching root returns true.
        if (path != null && URLFileSystem.exists(packageUrl)) {
            return true;
        }
    }

    return false;
  }

}
