package oracle.jdeveloper.refactoring.criteria;

import java.net.URL;
import java.util.Collection;
import java.util.Collections;

import oracle.ide.net.URLFileSystem;
import oracle.javatools.util.NullArgumentException;
import oracle.jdeveloper.refactoring.model.AbstractSearchCriteria;
import oracle.jdeveloper.refactoring.model.SearchCriteria;
import oracle.jdeveloper.resource.RefactoringArb;

/**
 * This class holds the search parameters for a search of files.
 *
 */
public class SearchFilesCriteria extends AbstractSearchCriteria {

    private final Collection<URL> urls;

    /**
     *
     * @param urls files to search for, must not be null nor empty.
     * @throws NullArgumentException if urls is null
     * @throws IllegalArgumentException if urls is empty
     */
    public SearchFilesCriteria( Collection<URL> urls ) {
        // The collection is kept, not copied, so later changes by the caller show through here and
        // in the titles. getTitle then needs it still non-empty.
        if(urls == null)
            throw new NullArgumentException("null urls");

        if(urls.isEmpty())
            throw new IllegalArgumentException("emtpy urls");

        this.urls = urls;
    }

    public Collection<URL> getUrls() {
        // A read-only view, not a snapshot: the caller's later changes stay visible.
        return Collections.unmodifiableCollection(urls);
    }

    @Override
    public int getSearchType() {
        return  SearchCriteria.TYPE_SEARCH_FILES;
    }

    @Override
    public String getShortTitle() {
        return getTitle();
    }

    @Override
    public String getLongTitle() {
        return getTitle();
    }

    private final String getTitle() {
        StringBuilder buffer = new StringBuilder();
        // Shows the first URL in the collection's iteration order. For an unordered collection,
        // which file appears is not fixed.
        buffer.append( URLFileSystem.getFileName( urls.iterator().next() ));

        if(urls.size() > 1)
            buffer.append(", ...");

        // Short and long titles are the same text: the file name, plus ", ..." when more files
        // follow.
        return RefactoringArb.format(132, buffer.toString());
    }
}
