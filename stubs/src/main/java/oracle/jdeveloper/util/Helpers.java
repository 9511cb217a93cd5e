/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.jdeveloper.util;

import java.net.URL;

import oracle.ide.model.Project;

/**
 * Project helpers.
 */
public class Helpers {
  private Helpers() {
  }

  /**
   * Tells the project that the classes of the file are going away. This host keeps no class list
   * apart from the files themselves, so there is nothing to drop.
   */
  public static void removeClasses(Project project, URL url) {
  }
}
