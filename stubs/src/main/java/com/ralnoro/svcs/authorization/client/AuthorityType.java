// Stand-in for the platform's authorization client: the kinds of authority a user holds.
package com.ralnoro.svcs.authorization.client;

/**
 * Kind of a {@link TypedGrantedAuthority}.
 */
public enum AuthorityType {
    ROLE, PRIVILEGE, GROUP
}
