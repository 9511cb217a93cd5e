package oracle.jdeveloper.refactoring.model;

import java.net.URL;
import java.util.HashSet;

import oracle.ide.Context;
import oracle.ide.model.ContentSet;
import oracle.ide.net.URLPath;

/**
 * Describes an search operation. The search is a Refactoring search if the
 * criteria type has the TYPE_REFACTORING_FLAG set and is a general search
 * operation otherwise.
 * A SearchOperation represents a search for some code that is
 * associated with a particular SearchCriteria.
 *
 * @see SearchCriteria
 *
 */

public interface SearchOperation {

    /**
     * Provides the main context used to initialise the operation.
     */
    public Context getContext();

    /**
     * Provides access to the underlying criteria for this search operation.
     *
     * @return the search criteria that initiated this operation.
     */
    public SearchCriteria getCriteria();

    /**
     * Sets a property for the SearchOperation. Property names are arbitrary
     * depending on a particular SearchOperation implementation.
     *
     * @param key - property name.
     * @param value - property value.
     * @see #getProperty
     */
    public void setProperty(String key,
                            Object value);

    /**
     * Gets a property for the SearchOperation. Property names are specific
     * depending on a particular SearchOperation implementation.
     *
     * @param key - name of the property
     * @return value of the property
     * @see #setProperty
     */
    public Object getProperty(String key);


    /**
     * Clears the operation.
     */
    public void clear();

    /**
     * Returns a set of the hits from the indexer that match the supplied
     * keywords in the URL path.
     *
     * @param url the local url for searching
     * @param keywords keywords to search
     * @param progress allows notification of the work done.
     */
    public HashSet getKeywordHits(URLPath url, String[] keywords,
                                  ProgressIndicator progress);


    /**
     * Returns a set of the hits from the indexer that match the supplied
     * keywords in the content set.
     *
     * @param contentSet to search
     * @param keywords keywords to search
     * @param progress allows notification of the work done.
     */
    public HashSet getKeywordHits(ContentSet contentSet, String[] keywords,
                                  ProgressIndicator progress);

    /**
     * Answers true if the user cancelled the search.
     *
     * @return true if the user cancelled the search.
     */
    public boolean isUserCancelled();


    /**
     * Returns the URL to the hints file for use by the search.
     *
     * @return null to disable using the hints.
     */
    public URL getSearchHintFile();

    /**
     * Returns the default package search hint.
     *
     * @return the first search hint package name.
     */
    public String getSearchHintPackage();
}
