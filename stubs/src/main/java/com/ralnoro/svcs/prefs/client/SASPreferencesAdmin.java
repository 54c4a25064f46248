// Stand-in for the platform's user preferences service.
package com.ralnoro.svcs.prefs.client;

import java.util.Map;
import java.util.Set;

/**
 * Reads and writes a user's named preferences.
 */
public interface SASPreferencesAdmin {

    void setPreferences(String userId, Map<String, String> preferences);

    /**
     * The user's values of the named preferences; a name without a stored value takes its
     * default, and a name with neither is left out.
     */
    Map<String, String> getPreferences(String userId, Set<String> names, Map<String, String> defaults);
}
