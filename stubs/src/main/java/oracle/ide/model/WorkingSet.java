/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.model;

import java.util.List;

import oracle.ide.util.PatternFilters;

/** A named subset of a workspace. This stand-in only has the one holding everything. */
public class WorkingSet {
  private final String _name;

  public WorkingSet(String name) {
    _name = name;
  }

  public String getName() {
    return _name;
  }

  /** The projects left out, or null when none is. */
  public List<Project> getExcludedProjectList() {
    return null;
  }

  public boolean isIncluded(Project project) {
    return true;
  }

  /** The filters of the project's files, or null when every file is in. */
  public PatternFilters getPatternFilters(Project project) {
    return null;
  }
}
