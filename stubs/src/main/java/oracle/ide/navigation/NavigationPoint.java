/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.navigation;

/**
 * A place the user can be taken to.
 */
public abstract class NavigationPoint {
  /** Opens and shows the place. */
  public abstract void navigate();
}
