/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.jdeveloper.library;

/**
 * A library a project uses.
 */
public interface JLibrary {
}
