// Stand-in for the platform's per-application authorization of one action (capability).
package com.ralnoro.services.security;

/**
 * Whether a user may perform one action of an application. The stand-in keeps no separate
 * display names, so the name and the action identifier are both the capability name.
 */
public class ApplicationAuthorization {

    private final String action;
    private final boolean granted;

    public ApplicationAuthorization(String action, boolean granted) {
        this.action = action;
        this.granted = granted;
    }

    public boolean isGranted() {
        return granted;
    }

    public String getName() {
        return action;
    }

    public String getActionIdentifier() {
        return action;
    }
}
