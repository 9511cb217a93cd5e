package oracle.jdeveloper.refactoring.model;

/**
 * A ProgressIndicator that can indicate how much progress has been made.
 */
public interface DeterminateProgressIndicator extends ProgressIndicator {

    /**
     * Set the percentage complete for this task.
     *
     * @param newValue Indicate percentage complete e.g. set to 75 means 75% complete.
     */
    void setProgress(int newValue);

}
