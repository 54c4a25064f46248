// Stand-in for the platform's identity service: a group of users.
package com.ralnoro.svcs.identity.client;

/**
 * A group, known by its name (which is also its display name).
 */
public class Group {

    private final String name;

    public Group(String name) {
        this.name = name;
    }

    public String getId() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Group && name.equals(((Group) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
