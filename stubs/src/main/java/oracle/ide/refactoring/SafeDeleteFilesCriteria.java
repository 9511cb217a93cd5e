/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.refactoring;

import java.net.URL;

/** Criteria of a safe delete of files. */
public interface SafeDeleteFilesCriteria {
  URL[] getUrls();
}
