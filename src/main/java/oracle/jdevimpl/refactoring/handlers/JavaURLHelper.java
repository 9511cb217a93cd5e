package oracle.jdevimpl.refactoring.handlers;

import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;

import oracle.ide.model.ContentSet;
import oracle.ide.model.Project;
import oracle.ide.net.URLPath;
import oracle.jdeveloper.library.JLibrary;
import oracle.jdeveloper.library.Library;
import oracle.jdeveloper.model.JProjectLibraries;
import oracle.jdeveloper.model.PathsConfiguration;
import oracle.jdeveloper.refactoring.model.ProgressIndicator;
import oracle.jdeveloper.refactoring.model.SearchOperation;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdevimpl.refactoring.search.Scope;

/**
 * Picks the Java source files of a project whose text holds given names, through the
 * keyword index of the search operation. The files are only candidates: handlers check
 * each one by resolving its references.
 */
public final class JavaURLHelper
{
  private JavaURLHelper()
  {
  }

  /**
   * The Java files of the project (and, if asked, of its libraries' sources) that
   * contain the name.
   *
   * @param searchOperation the search, whose index queries honour its hints.
   * @param project the project to search.
   * @param name the word to look for.
   * @param includeLibraries whether the sources of the project's libraries and JDK are
   *        searched too.
   * @param matchAll unused for a single name.
   * @param progressIndicator shows the progress and tells about cancelling.
   * @return the matching file URLs; never null.
   */
  public static HashSet getJavaURLsContaining(SearchOperation searchOperation,
                                              Project project,
                                              String name,
                                              boolean includeLibraries,
                                              boolean matchAll,
                                              ProgressIndicator progressIndicator)
  {
    return getJavaURLsContaining(searchOperation, project, new String[] { name },
                                 includeLibraries, matchAll, Scope.createDummyScope(),
                                 progressIndicator);
  }

  /**
   * The Java files of the project (and, if asked, of its libraries' sources) that
   * contain the names.
   *
   * @param names the words to look for.
   * @param includeLibraries whether the sources of the project's libraries and JDK are
   *        searched too.
   * @param matchAll if true a file must contain every name, otherwise any one.
   * @param scope a working set scope drops the project files it excludes.
   * @return the matching file URLs; never null.
   */
  public static HashSet getJavaURLsContaining(SearchOperation searchOperation,
                                              Project project,
                                              String[] names,
                                              boolean includeLibraries,
                                              boolean matchAll,
                                              Scope scope,
                                              ProgressIndicator progressIndicator)
  {
    HashSet ret = new HashSet();
    if (project == null || names == null || names.length == 0)
    {
      return ret;
    }
    if (scope == null)
    {
      scope = Scope.createDummyScope();
    }

    ContentSet contentSet = PathsConfiguration.getInstance(project).getJavaContentSet();
    ret.addAll(query(searchOperation, contentSet, null, names, matchAll, progressIndicator));

    // A working set may leave out some of the project's files.
    for (Iterator iterator = ret.iterator(); iterator.hasNext(); )
    {
      URL url = (URL) iterator.next();
      if (!scope.isValidPath(project, contentSet, url))
      {
        iterator.remove();
      }
    }

    if (includeLibraries && !progressIndicator.isUserCancelled())
    {
      URLPath librarySources = getLibrarySourcePath(project);
      ret.addAll(query(searchOperation, null, librarySources, names, matchAll,
                       progressIndicator));
    }

    // Only Java sources are parsed by the handlers.
    for (Iterator iterator = ret.iterator(); iterator.hasNext(); )
    {
      URL url = (URL) iterator.next();
      if (!Util.isJavaSource(url))
      {
        iterator.remove();
      }
    }

    return ret;
  }

  /**
   * Queries either the content set or the path; with matchAll, one query per name and
   * the intersection of the hits.
   */
  private static HashSet query(SearchOperation searchOperation,
                               ContentSet contentSet,
                               URLPath urlPath,
                               String[] names,
                               boolean matchAll,
                               ProgressIndicator progressIndicator)
  {
    if (!matchAll || names.length == 1)
    {
      return hits(searchOperation, contentSet, urlPath, names, progressIndicator);
    }

    HashSet ret = null;
    for (int i = 0; i < names.length && !progressIndicator.isUserCancelled(); i++)
    {
      HashSet hits = hits(searchOperation, contentSet, urlPath, new String[] { names[i] },
                          progressIndicator);
      if (ret == null)
      {
        ret = hits;
      }
      else
      {
        ret.retainAll(hits);
      }
      if (ret.isEmpty())
      {
        break;
      }
    }
    return ret != null ? ret : new HashSet();
  }

  private static HashSet hits(SearchOperation searchOperation,
                              ContentSet contentSet,
                              URLPath urlPath,
                              String[] names,
                              ProgressIndicator progressIndicator)
  {
    HashSet hits;
    if (contentSet != null)
    {
      hits = searchOperation.getKeywordHits(contentSet, names, progressIndicator);
    }
    else
    {
      hits = searchOperation.getKeywordHits(urlPath, names, progressIndicator);
    }
    return hits != null ? hits : new HashSet();
  }

  /**
   * The source path of the project's JDK and libraries.
   */
  private static URLPath getLibrarySourcePath(Project project)
  {
    URLPath ret = new URLPath();
    JProjectLibraries projectLibraries = JProjectLibraries.getInstance(project);
    Library jdk = projectLibraries.getJDK();
    if (jdk != null)
    {
      ret.add(jdk.getSourcePath());
    }
    JLibrary[] libraries = projectLibraries.getLibraries();
    if (libraries != null)
    {
      for (int i = 0; i < libraries.length; i++)
      {
        ret.add(((Library) libraries[i]).getSourcePath());
      }
    }
    return ret;
  }
}
