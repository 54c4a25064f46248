// Stand-in for the platform's user preferences service: preferences kept in memory per user,
// lost when the program stops.
package com.ralnoro.svcs.prefs.client;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Preferences per user, in memory.
 */
public class InMemoryPreferencesAdmin implements SASPreferencesAdmin {

    private final Map<String, Map<String, String>> preferencesByUser = new HashMap<String, Map<String, String>>();

    @Override
    public synchronized void setPreferences(String userId, Map<String, String> preferences) {
        Map<String, String> stored = preferencesByUser.get(userId);
        if (stored == null) {
            stored = new HashMap<String, String>();
            preferencesByUser.put(userId, stored);
        }
        stored.putAll(preferences);
    }

    @Override
    public synchronized Map<String, String> getPreferences(String userId, Set<String> names, Map<String, String> defaults) {
        Map<String, String> stored = preferencesByUser.get(userId);
        Map<String, String> found = new HashMap<String, String>();
        for (String name : names) {
            String value = stored != null ? stored.get(name) : null;
            if (value == null) {
                value = defaults.get(name);
            }
            if (value != null) {
                found.put(name, value);
            }
        }
        return found;
    }
}
