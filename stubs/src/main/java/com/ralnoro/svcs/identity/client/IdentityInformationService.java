// Stand-in for the platform's identity service: users and groups.
package com.ralnoro.svcs.identity.client;

import java.util.Set;

/**
 * Users and the groups they belong to.
 */
public interface IdentityInformationService {

    Set<Group> getAllGroups();

    /** The groups whose display name contains the text, in any case. */
    Set<Group> searchGroups(String text);

    /** The user's groups; empty for an unknown user. */
    Set<Group> getGroupsForUser(String userName);

    /** The user, or null when there is none of that name. */
    User getUser(String userName);
}
