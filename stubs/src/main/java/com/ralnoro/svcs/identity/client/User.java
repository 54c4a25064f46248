// Stand-in for the platform's identity service: a user.
package com.ralnoro.svcs.identity.client;

/**
 * A user's display name and job title (null when unknown).
 */
public class User {

    private final String displayName;
    private final String title;

    public User(String displayName, String title) {
        this.displayName = displayName;
        this.title = title;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getTitle() {
        return title;
    }
}
