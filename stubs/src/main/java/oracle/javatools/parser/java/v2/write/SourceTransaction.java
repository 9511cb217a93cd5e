/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser.java.v2.write;

import javax.swing.undo.UndoableEdit;

/** Changes to one source file, written into its text buffer on commit. */
public interface SourceTransaction {

    /** Writes the changes into the buffer and returns the edit that undoes them. */
    UndoableEdit commit();

    /** Drops the changes made since the last savepoint. */
    void abort();

    /** Keeps the changes made so far; a later abort() does not drop them. */
    void savepoint();
}
