/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.model;

import java.util.Collections;
import java.util.Iterator;

/** The projects a project depends on. The launcher's projects depend on none. */
public class DependencyConfiguration {
  private DependencyConfiguration() {
  }

  public static DependencyConfiguration getInstance(Project project) {
    return new DependencyConfiguration();
  }

  public Iterator<Dependable> getDependencies() {
    return Collections.<Dependable>emptyList().iterator();
  }
}
