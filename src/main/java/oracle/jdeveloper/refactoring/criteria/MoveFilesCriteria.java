package oracle.jdeveloper.refactoring.criteria;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.ide.config.GlobalIgnoreList;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.ide.refactoring.RenameFilesCriteria;
import oracle.javatools.util.Pair;
import oracle.jdeveloper.refactoring.model.AbstractSearchCriteria;
import oracle.jdeveloper.refactoring.model.SearchCriteria;
import oracle.jdeveloper.resource.RefactoringArb;

/**
 * Criteria describing a set of file and directory moves.
 */
public class MoveFilesCriteria extends AbstractSearchCriteria implements RenameFilesCriteria {

    /** List of Pairs of single file moves; the first element is the old URL of the
     * file, the second one is the new URL of the file, in the order the moves
     * were registered.
     */
    private final List<Pair<URL, URL>> _movesSequence = new ArrayList<Pair<URL, URL>>();
    /**
     * Holds one entry per source URL, directories included; moveSingleUrl enforces that a source
     * is registered only once.
     */
    private final Map<URL, URL> _old2New = new HashMap<URL, URL>();

    // Tracks all source URLs whose move only changes the case of the path.
    private final HashSet<URL> _reCaseOnly = new HashSet<URL>(1);

    protected String _longTitle;
    protected String _shortTitle;

    /**
     * Constructor with criteria titles.
     */
    public MoveFilesCriteria(String longTitle, String shortTitle) {
        _longTitle = longTitle;
        _shortTitle = shortTitle;
    }

    /**
     * @return the search type
     */
    public int getSearchType() {
        return SearchCriteria.TYPE_MOVE_FILES;
    }

    /*
     * Return a title based on the number of moved files; computed once.
     */
    public String getShortTitle() {
        // Computed on the first call and cached, so the count is that of the files registered at
        // that moment. Later moves leave the title unchanged.
        if (_shortTitle == null) {
            String msg = RefactoringArb.getString(113);
            String criteriaCount;
            criteriaCount = Integer.toString(_old2New.size()) + " files";

            _shortTitle = MessageFormat.format(msg, criteriaCount);
        }
        return _shortTitle;
    }

    /**
     * Returns a longer, more descriptive title.
     * @return the criteria title.
     */
    public String getLongTitle() {
        if (_longTitle != null) {
            return _longTitle;
        }
        return super.getLongTitle();
    }

    /**
     * Return all source URL's.
     */
    public final URL[] getOldUrls() {
        // Order is that of the hash map; pair each source with its target through getNewUrlFor.
        Set<URL> urls = _old2New.keySet();
        return urls.toArray(new URL[urls.size()]);
    }

    /**
     * Return all target URL's.
     */
    public final URL[] getNewUrls() {
        Collection<URL> urls = _old2New.values();
        return urls.toArray(new URL[urls.size()]);
    }

    /**
     * Return the target URL registered for a source URL, or null.
     */
    public final URL getNewUrlFor(URL oldUrl) {
        return _old2New.get(oldUrl);
    }

    /**
     * Register a move of a file or directory URL to a new URL.
     * Directories are moved with all their contents.
     */
    public final void moveUrl(URL oldUrl, URL newUrl) {
        recursiveMoveUrl(oldUrl, newUrl);
    }

    /**
     * Perform a recursive move action.
     */
    private void recursiveMoveUrl(URL oldUrl, URL newUrl) {
        // remember moves that only change the case of the path
        final String oldPath = URLFileSystem.getPlatformPathName(oldUrl);
        final String newPath = URLFileSystem.getPlatformPathName(newUrl);
        // Also true for identical paths. Marking these keeps getOverwrittenUrl from reporting a
        // target that is the source itself under a different case, e.g. "Foo.java" to "foo.java".
        if (oldPath.equalsIgnoreCase(newPath)) {
            _reCaseOnly.add(oldUrl);
        }

        // Directories add no pair to _movesSequence; only files do.
        if (URLFileSystem.isDirectory(oldUrl)) {
            moveDirectory(oldUrl, newUrl);
        }
        else if (getNewUrlFor(oldUrl) == null) {
            Pair<URL, URL> pair = new Pair<URL, URL>(oldUrl, newUrl);
            _movesSequence.add(pair);
        }

        // For a directory this runs after its children, so they are in _old2New first.
        moveSingleUrl(oldUrl, newUrl);
    }

    /**
     * Set up a single instruction to move a URL.
     */
    private void moveSingleUrl(URL oldUrl, URL newUrl) {
        final URL existingOpr = _old2New.get(oldUrl);

        // A second move of the same source URL throws IllegalArgumentException.
        if (existingOpr != null) {
            String message =
                MessageFormat.format("File has already been moved: " + "{0} and {1} both moved to {2}",
                                     URLFileSystem.getPlatformPathName(existingOpr),
                                     URLFileSystem.getPlatformPathName(oldUrl),
                                     URLFileSystem.getPlatformPathName(newUrl));
            throw new IllegalArgumentException(message);
        }
        _old2New.put(oldUrl, newUrl);
    }

    /**
     * A directory is moved.
     */
    private void moveDirectory(URL oldUrl, URL newUrl) {
        final URL[] children = URLFileSystem.list(oldUrl);
        for (int i = 0; i < children.length; ++i) {
            final URL oldChild = children[i];

            // Globally ignored children are not moved.
            if (GlobalIgnoreList.isGloballyIgnored(oldChild)) {
                continue;
            }

            // Don't re-assign new URLs for children that already have a target.
            if (getNewUrlFor(oldChild) != null) {
                continue;
            }

            final String suffix = URLFileSystem.toRelativeSpec(oldChild, oldUrl);
            final URL newChild;
            if (URLFileSystem.isDirectory(oldChild)) {
                // Child directories get directory URLs so the recursion treats them as
                // directories.
                newChild = URLFactory.newDirURL(newUrl, suffix);
            }
            else {
                newChild = URLFactory.newURL(newUrl, suffix);
            }
            recursiveMoveUrl(oldChild, newChild);
        }
    }

    /**
     * Return the enqueued moves.
     *
     * @return the enqueued moves.
     */
    public List<Pair<URL, URL>> getMovesSequence() {
        return _movesSequence;
    }

    /**
     * Returns a target URL that already exists and would be overwritten,
     * ignoring moves that only change case; null if there is none.
     */
    public final URL getOverwrittenUrl()
    {
    final URL[] oldUrls = getOldUrls();
    for (int i = 0; i < oldUrls.length; i++) {
      final URL oldUrl = oldUrls[i];
      if (_reCaseOnly.contains(oldUrl)) {
        continue;
      }
      final URL newUrl = getNewUrlFor(oldUrl);
      // Returns the first existing target found; the order is unspecified.
      if (URLFileSystem.exists(newUrl)) {
        return newUrl;
      }
    }
    return null;
  }
}
