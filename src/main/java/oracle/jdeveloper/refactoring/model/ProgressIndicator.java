package oracle.jdeveloper.refactoring.model;

import java.awt.event.ActionListener;

/**
 * Shows the progress of a search and tells whether the user cancelled it.
 * Action listeners are notified when the user asks to cancel.
 *
 * @see DeterminateProgressIndicator
 */
public interface ProgressIndicator {

    /**
     * Sets the text describing the current step, e.g. the file being searched.
     *
     * @param text the step text.
     */
    void setProgressStepText(String text);

    /**
     * Sets the main text of the progress, e.g. the project being searched.
     *
     * @param text the progress text.
     */
    void setProgressText(String text);

    /**
     * Adds a listener that is notified when the user cancels.
     */
    void addActionListener(ActionListener listener);

    /**
     * Removes a listener added with addActionListener.
     */
    void removeActionListener(ActionListener listener);

    /**
     * Answers true if the user cancelled the operation.
     *
     * @return true if the user cancelled.
     */
    boolean isUserCancelled();
}
