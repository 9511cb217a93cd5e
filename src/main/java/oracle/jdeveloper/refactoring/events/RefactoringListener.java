package oracle.jdeveloper.refactoring.events;

/**
 * Listener for the events the refactoring subsystem posts around a refactoring
 * operation. The event id selects the callback (see RefactoringEvent).
 *
 * @see RefactoringAdapter
 */
public interface RefactoringListener {

    /**
     * Invoked before refactoring processing starts.
     * @param refactoringEvent The event posted by the refactoring subsystem.
     */
    public void beforeRefactor(RefactoringEvent refactoringEvent);

    /**
     * Invoked when some top level source nodes for a refactoring
     * operation have been populated.
     * @param refactoringEvent The event posted from the refactoring
     * operation.
     */
    public void nodesPopulated(RefactoringEvent refactoringEvent);

    /**
     * Invoked when the nodes that use the source nodes for the refactoring
     * operation have been populated.
     * @param refactoringEvent The event posted from the refactoring
     * operation.
     */
    public void usagesPopulated(RefactoringEvent refactoringEvent);

    /**
     * Invoked before all refactoring requests have been processed.
     * @param refactoringEvent The event posted from the refactoring.
     */
    public void beforeDo(RefactoringEvent refactoringEvent);

    /**
     * Invoked after all changes have been made to code.
     * @param refactoringEvent The event posted from the refactoring.
     */
    public void afterDo(RefactoringEvent refactoringEvent);

    /**
     * Invoked before changes have been undone.
     * @param refactoringEvent The event posted from the refactoring.
     */
    public void beforeUndo(RefactoringEvent refactoringEvent);

    /**
     * Invoked after changes have been undone.
     * @param refactoringEvent The event posted from the refactoring.
     */
    public void afterUndo(RefactoringEvent refactoringEvent);
}
