package oracle.jdeveloper.refactoring.model;

/**
 * Simple implementation of Search Criteria. This class can be extended to form
 * a criteria objects specialised for different criteria situations.
 */

public abstract class AbstractSearchCriteria implements SearchCriteria {

    /**
     * Provides the more descriptive title of the criteria, for example: "Search
     * for class subtypes of java.lang.String".
     * This implmentation just returns the short title.
     *
     * @return the descriptive title.
     */
    @Override
    public String getLongTitle() {
        // Criteria without a separate long title show the short title in both places. Override
        // this to give more detail.
        return getShortTitle();
    }

    /**
     * Most criteria will be valid and return true. A criteria that is unable
     * to continue may return false here.
     *
     * @return true if fully initialised and able to commence.
     */
    @Override
    public boolean isValid() {
        // Always true here. Criteria that can be unready must override it to return false.
        return true;
    }

    /**
     * Causes search results validation against some other agreed source.
     * This implementation accepts all results.
     *
     * @param results the search results
     * @return true if the results are valid
     */
    public boolean verifySearchResults(SearchResults results) {
        // Accepts every results object, including an empty one. Override it to check results
        // against another source.
        return true;
    }

    /**
     * Gets the type of the search e.g. <code>SearchCriteria.TYPE_SEARCH_CLASS</code>.
     * when searching for class usages.
     *
     * @return the search type.
     */
    @Override
    public abstract int getSearchType();

    /**
     * Provides the short title of the criteria, for example: "Class subtypes".
     *
     * @return the short title.
     */
    @Override
    public abstract String getShortTitle();
}
