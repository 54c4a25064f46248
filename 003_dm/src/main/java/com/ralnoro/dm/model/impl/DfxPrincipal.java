package com.ralnoro.dm.model.impl;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * The signed-in user as the commands and DAOs see it: the user name, the credentials used to reach
 * the DM server and the groups the user belongs to. Kept in the HTTP session.
 */
public class DfxPrincipal implements Serializable {

    private static final long serialVersionUID = 1L;

    private String username;
    private String userId;
    private String password;
    /**
     * A LinkedHashSet drops duplicates and keeps insertion order. The field is final, so setGroups
     * refills it in place.
     */
    private final Collection<String> groups = new LinkedHashSet<String>();

    public DfxPrincipal() {
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * @return the user name without a domain, e.g. "jdoe" for "CORP\jdoe" or "jdoe@corp.example"
     */
    public String getShortName() {
        if (username == null) {
            return null;
        }
        // For "CORP\jdoe", lastIndexOf gives 4 and substring(5) gives "jdoe". With no backslash,
        // -1 + 1 = 0 keeps the whole name.
        String name = username.substring(username.lastIndexOf('\\') + 1);
        int at = name.indexOf('@');
        // Uses at > 0, not >= 0, so "@jdoe" is kept whole instead of becoming empty.
        return (at > 0) ? name.substring(0, at) : name;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @param group the id of a group the user belongs to; a group is kept once
     */
    public void addGroup(String group) {
        groups.add(group);
    }

    /**
     * @return the ids of the user's groups, in the order they were added
     */
    public Collection<String> getGroups() {
        // Returns the live set. A caller's changes change the principal.
        return groups;
    }

    /** For AMF, which hands the principal to the Flex client as a bean. */
    public void setGroups(Collection<String> groups) {
        // Cleared first, so the new collection replaces the groups instead of adding to them.
        this.groups.clear();
        this.groups.addAll(groups);
    }
}
