/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.refactoring;

/** Criteria of a refactoring that renames or moves files. */
public interface RenameFilesCriteria {
}
