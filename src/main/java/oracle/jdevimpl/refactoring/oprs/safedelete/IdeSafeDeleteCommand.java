/*
 * Declares a safe-delete command that checks one URL and deletes a collection of URLs.
 */
package oracle.jdevimpl.refactoring.oprs.safedelete;

import java.net.URL;
import java.util.Collection;

import oracle.ide.Context;

public interface IdeSafeDeleteCommand {

    boolean canSafeDelete(Context context, URL cookie);
    boolean safeDeleteFiles(Context context, Collection<URL> cookie);
    
}
