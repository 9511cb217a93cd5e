/*
 * Collects per-handler search results in the order they arrive and notifies each registered
 * listener as every one is added. getUsageModel merges the usage models of all stored handlers
 * into a fresh UsageModel. clear empties the results but keeps the listeners.
 */
package oracle.jdeveloper.refactoring.model;

import java.util.ArrayList;

public class SearchResults {

    private ArrayList _handlerResults = new ArrayList();
    private ArrayList<SearchResultListener> _listeners =
        new ArrayList<SearchResultListener>(1);

    /**
     * Removes all results.
     */
    public void clear() {
        _handlerResults.clear();
    }

    public boolean isEmtpy() {
        return _handlerResults.isEmpty();
    }

    public void addSearchResultListener(SearchResultListener listener) {
        _listeners.add(listener);
    }

    public void removeSearchResultListener(SearchResultListener listener) {
        _listeners.remove(listener);
    }

    public void add(SearchResultsPerHandler handlerResults) {
        _handlerResults.add(handlerResults);
        // Fire to listeners.

        ArrayList<SearchResultListener> localListeners = (ArrayList)_listeners.clone();

        // The loop runs over a copy of the listener list, so a listener that registers or removes
        // listeners inside resultsAdded does not disturb the iteration.
        for (SearchResultListener listener : localListeners) {
            listener.resultsAdded(this, handlerResults);
        }
    }

    public SearchResultsPerHandler[] getResults() {
        // Each call builds a new array, so changing it leaves the stored results untouched.
        return (SearchResultsPerHandler[])_handlerResults.toArray(new SearchResultsPerHandler[_handlerResults.size()]);
    }

    public UsageModel getUsageModel() {
        UsageModel usageModel = new UsageModel();

        for (int i = 0; i < _handlerResults.size(); i++) {
            SearchResultsPerHandler handlerResults =
                (SearchResultsPerHandler)_handlerResults.get(i);

            UsageModel usageModel_i = handlerResults.getUsageModel();

            usageModel.addAll(usageModel_i);
        }

        return usageModel;
    }

}
