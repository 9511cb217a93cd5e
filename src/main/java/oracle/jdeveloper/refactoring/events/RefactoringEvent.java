package oracle.jdeveloper.refactoring.events;

import oracle.jdeveloper.refactoring.model.SearchOperation;
import oracle.jdeveloper.refactoring.model.SearchResults;

/**
 * Indicates that a refactoring event has occured.
 * The possible events are beforeRefactor (initial processing has
 * started), nodesPopulated (source nodes have been populated from
 * the refactoring), usagesPopulated (nodes that use the source nodes
 * have been populated), before and after the refactoring is applied,
 * and before and after undo.
 */
public class RefactoringEvent {

    /** Indicates that the refactoring process has just begun */
    public static final int REF_BEFORE_REFACTOR   = 0x01;

    /** Indicates that the source nodes for refactoring have been populated */
    public static final int REF_NODES_POPULATED   = 0x02;

    /** Indicates the usages for refactoring have been populated */
    public static final int REF_USAGES_POPULATED  = 0x03;

    /** Indicates that the refactoring processing is about to begin */
    public static final int REF_BEFORE_DO         = 0x04;

    /** Indicates that the refactoring processing has just ended */
    public static final int REF_AFTER_DO          = 0x05;


    /** Indicates that the changes made by refactoring is about to be reverted */
    public static final int REF_BEFORE_UNDO       = 0x06;
 
    /** Indicates that the changes made by refactoring have been reverted */
    public static final int REF_AFTER_UNDO        = 0x07;

    /**
     * Holds one of the REF_* values. They run from 1 to 7 in order and are not bit flags, so they
     * cannot be combined. The constructors do not check the id, so any int is accepted.
     */
    private int _id;
    private SearchOperation _searchOperation;
    private SearchResults _searchResults; // null unless given to the constructor

    /**
     * Constructs a RefactoringEvent with the specified id and
     * refactoring
     * @param id Identifies the type of event.
     * @param refOperation The search operation.
     */
    public RefactoringEvent(int id, SearchOperation refOperation) {
        // Shared by both constructors through this(...), so id and operation are always set the
        // same way.
        _id = id;
        _searchOperation = refOperation;
    }


    /**
     * Constructs a RefactoringEvent with the specified id, refactoring and the
     * search results.
     * @param id Identifies the type of event.
     * @param refOperation The search operation.
     * @param refactoring The search results.
     */
    public RefactoringEvent(int id, SearchOperation refOperation, SearchResults refactoring) {
        this(id, refOperation);
        // Only this constructor sets the results. Events built with the two-argument form return
        // null from getSearchResults.
        _searchResults = refactoring;
    }


    /**
     * Gets the integer value used to identify this event.
     * @return This event's id
     */
    public int getId() {
        return _id;
    }


    /**
     * Provides the search operation that triggered this event.
     * @return The search operation.
     */
    public SearchOperation getSearchOperation() {
        return _searchOperation;
    }


    /**
     * Provides the search results object that triggered this event.
     * @return The search results object for this event, or null if none
     * was supplied.
     */
    public SearchResults getSearchResults() {
        return _searchResults;
    }
}
