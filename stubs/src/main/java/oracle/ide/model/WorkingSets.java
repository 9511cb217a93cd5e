/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.model;

import java.util.Collections;
import java.util.List;

/** The working sets of a workspace: here only the one holding all files. */
public class WorkingSets {
  public static final String ALL_FILES_WORKING_SET_LABEL = "All Files";

  private final WorkingSet _allFiles = new WorkingSet(ALL_FILES_WORKING_SET_LABEL);

  private WorkingSets() {
  }

  public static WorkingSets getInstance(Workspace workspace) {
    return new WorkingSets();
  }

  public WorkingSet getCurrentWorkingSet() {
    return _allFiles;
  }

  public List<String> getWorkingSetNames() {
    return Collections.singletonList(ALL_FILES_WORKING_SET_LABEL);
  }

  public WorkingSet getWorkingSet(String name) {
    return ALL_FILES_WORKING_SET_LABEL.equals(name) ? _allFiles : null;
  }
}
