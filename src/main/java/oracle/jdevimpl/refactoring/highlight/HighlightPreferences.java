/*
 * Gives access to one boolean highlighting flag, stored under the key "enabled" in the IDE
 * preference structure named after this class. Each getInstance call finds or creates that
 * structure and wraps it in a new object, whose getter and setter read and write the flag
 * directly.
 */
package oracle.jdevimpl.refactoring.highlight;

import oracle.ide.config.Preferences;
import oracle.javatools.data.HashStructure;
import oracle.javatools.data.HashStructureAdapter;

/**
 * Stores highlighter's preferences
 */
public final class HighlightPreferences extends HashStructureAdapter {

    private final static String DATA_KEY = HighlightPreferences.class.getName();
    public static final String ENABLED_KEY = "enabled";

    private HighlightPreferences(HashStructure structure) {
        super(structure);
    }

    public static HighlightPreferences getInstance() {
        final Preferences prefs = Preferences.getPreferences();
        final HashStructure hs = findOrCreate(prefs, DATA_KEY);
        return new HighlightPreferences(hs);
    }

    public boolean isEnabled() { 
        return _hash.getBoolean(ENABLED_KEY);
    }
    
    public void setEnabled(boolean enabled) {
        _hash.putBoolean(ENABLED_KEY, enabled);
    }
}
