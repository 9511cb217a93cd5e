/*
 * Handles safe deletion of whole files listed by URL in the criteria. It searches for no usages of
 * its own and always returns an empty model. getChanges yields one DeleteNode per URL. It also
 * deletes the matching path under the project output directory at the time getChanges is called,
 * not as one of the returned changes. The other methods respond only to safe delete file criteria.
 */
package oracle.jdevimpl.refactoring.oprs.safedelete;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Pattern;

import oracle.ide.model.Project;
import oracle.ide.net.URLFileSystem;
import oracle.ide.net.URLPath;
import oracle.ide.refactoring.SafeDeleteFilesCriteria;
import oracle.jdeveloper.model.JavaProject;
import oracle.jdeveloper.model.PathsConfiguration;
import oracle.jdeveloper.refactoring.changes.DeleteNode;
import oracle.jdeveloper.refactoring.changes.RefactoringChange;
import oracle.jdeveloper.refactoring.model.ProgressIndicator;
import oracle.jdeveloper.refactoring.model.SearchCriteria;
import oracle.jdeveloper.refactoring.model.SearchOperation;
import oracle.jdeveloper.refactoring.model.TextChangeBasedRefactoringHandler;
import oracle.jdeveloper.refactoring.model.UsageModel;

  public class SafeDeleteFileHandler
      extends TextChangeBasedRefactoringHandler {

    public HashSet chooseURLs(SearchOperation searchOperation,
                              Project project,
                              ProgressIndicator progressIndicator) {
      if (isMyType(searchOperation)) {
        SafeDeleteFilesCriteria criteria =
          ((SafeDeleteFilesCriteria) searchOperation.getCriteria());
        URL[] urls = criteria.getUrls();
        // Each criteria URL becomes a candidate file. Duplicate URLs collapse in the set.
        return new HashSet(Arrays.asList(urls));
      }
      return null;
    }

    public Project[] getIncludedProjects(SearchOperation searchOperation,
                                         ProgressIndicator progressIndicator) {
      if (isMyType(searchOperation)) {
        // No class names are given to the shared project lookup.
        return getIncludedProjects(searchOperation, new String[0]);
      }
      return null;
    }

    public UsageModel findUsages(SearchOperation searchOperation,
                                 Project project, URL[] urls,
                                 ProgressIndicator progressIndicator) {
      return new UsageModel();
    }

    public RefactoringChange[] getChanges(SearchOperation searchOperation,
                                          UsageModel usageModel,
                                          Project project) {

      if (isMyType(searchOperation)) {
        SafeDeleteFilesCriteria criteria =
          ((SafeDeleteFilesCriteria) searchOperation.getCriteria());
        URL[] urls = criteria.getUrls();
        RefactoringChange[] changes = new RefactoringChange[urls.length];
        for (int i = 0; i < urls.length; i++) {
          changes[i] = new DeleteNode(project, urls[i]);
          deleteOutputFile(project, urls[i]);
        }
        return changes;
      }
      return new RefactoringChange[0];

    }

    private boolean isMyType(SearchOperation searchOperation) {
      return (searchOperation.getCriteria().getSearchType()) ==
             SearchCriteria.TYPE_SAFEDELETE_FILE;
    }

    /**
     * Deletes the file found in the project output directory under the
     * same path, relative to the source path, as the given source file.
     */
    private static void deleteOutputFile(Project project, URL url) {
      URL outputDirectoryURL =
        JavaProject.getInstance(project).getOutputDirectory();
      // Nothing is deleted when the output directory does not exist.
      if (URLFileSystem.exists(outputDirectoryURL)) {
        String outputDirectoryPath =
          URLFileSystem.getPath(outputDirectoryURL);

        URLPath urlPath =
          PathsConfiguration.getInstance(project).getProjectSourcePath();
        String path = URLFileSystem.getPath(url);
        URL[] sourcePathUrls = urlPath.getEntries();
        for (int i = 0; i < sourcePathUrls.length; i++) {
          String sourcePath = URLFileSystem.getPath(sourcePathUrls[i]);
          // Splitting on the quoted source path tests for a prefix, with the path's characters
          // taken literally rather than as a regex. For example, '/p/src/a/B.java' split on
          // '/p/src' gives '' and '/a/B.java', so '/a/B.java' under the output directory is
          // deleted. A path that does not start with the root fails the check.
          String[] substrings = path.split(Pattern.quote(sourcePath));
          if ((substrings != null) && (substrings.length == 2) &&
              ("".equals(substrings[0]))) {
            String relPath = substrings[1];
            File file = new File(outputDirectoryPath, relPath);
            if (file.exists()) {
              try {
                URLFileSystem.delete(file.toURL());
              } catch (MalformedURLException e) {
              }
            }
            // Stops at the first matching source root, whether or not the output file existed.
            break;
          }
        }
      }
    }
  }
