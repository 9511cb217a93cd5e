package oracle.jdeveloper.refactoring.model;

/**
 * Called once per SearchResults.add, after the handler results have been appended.
 */
public interface SearchResultListener {
    /**
     * Invoked when results for a handler have been added.
     */
    void resultsAdded(SearchResults results,
                      SearchResultsPerHandler handlerResults);
}
