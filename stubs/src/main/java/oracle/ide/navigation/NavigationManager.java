/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.navigation;

/**
 * Takes the user to navigation points.
 */
public class NavigationManager {
  private static final NavigationManager INSTANCE = new NavigationManager();

  public static NavigationManager getNavigationManager() {
    return INSTANCE;
  }

  public void navigateTo(NavigationPoint point) {
    point.navigate();
  }
}
