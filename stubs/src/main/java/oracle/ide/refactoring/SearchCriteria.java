/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.refactoring;

/** What a search or refactoring looks for: its type and titles. */
public interface SearchCriteria {
  int getSearchType();

  String getShortTitle();

  String getLongTitle();

  boolean isValid();
}
