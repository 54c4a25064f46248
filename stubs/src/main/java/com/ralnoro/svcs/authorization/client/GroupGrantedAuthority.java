// Stand-in for the platform's authorization client: membership of a group.
package com.ralnoro.svcs.authorization.client;

/**
 * The authority of belonging to a group.
 */
public class GroupGrantedAuthority extends TypedGrantedAuthority {

    private static final long serialVersionUID = 1L;

    public GroupGrantedAuthority(String groupName) {
        super(groupName, AuthorityType.GROUP);
    }

    public String getGroupName() {
        return getAuthority();
    }
}
