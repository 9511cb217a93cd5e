/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.config;

import oracle.javatools.data.HashStructure;
import oracle.javatools.data.HashStructureAdapter;

/** The user's preferences: one HashStructure, kept in memory for the session. */
public class Preferences extends HashStructureAdapter {
  private static final Preferences _preferences = new Preferences();

  private Preferences() {
    super(new HashStructure());
  }

  public static Preferences getPreferences() {
    return _preferences;
  }
}
