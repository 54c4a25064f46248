// Stand-in for the platform's authorization client: an authority that knows its kind.
package com.ralnoro.svcs.authorization.client;

import org.springframework.security.core.GrantedAuthority;

/**
 * A granted authority with a name and an {@link AuthorityType}; two are equal when both match.
 * <p>
 * The sign-in settings file (dm-users.properties) lists plain authority strings per user; they
 * are read by {@link #forAuthority(String)}: {@code ROLE_x} is role x, {@code CAP_x} is
 * capability (privilege) x, anything else is the group of that name.
 */
public class TypedGrantedAuthority implements GrantedAuthority {

    private static final long serialVersionUID = 1L;

    public static final String ROLE_PREFIX = "ROLE_";
    public static final String CAPABILITY_PREFIX = "CAP_";

    private final String name;
    private final AuthorityType type;

    public TypedGrantedAuthority(String name, AuthorityType type) {
        this.name = name;
        this.type = type;
    }

    /** Reads one authority string of the sign-in settings file. */
    public static TypedGrantedAuthority forAuthority(String authority) {
        if (authority.startsWith(ROLE_PREFIX)) {
            return new TypedGrantedAuthority(authority.substring(ROLE_PREFIX.length()), AuthorityType.ROLE);
        }
        if (authority.startsWith(CAPABILITY_PREFIX)) {
            return new TypedGrantedAuthority(authority.substring(CAPABILITY_PREFIX.length()), AuthorityType.PRIVILEGE);
        }
        return new GroupGrantedAuthority(authority);
    }

    @Override
    public String getAuthority() {
        return name;
    }

    public AuthorityType getAuthorityType() {
        return type;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof TypedGrantedAuthority)) {
            return false;
        }
        TypedGrantedAuthority that = (TypedGrantedAuthority) other;
        return name.equals(that.name) && type == that.type;
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + type.hashCode();
    }

    @Override
    public String toString() {
        return type + ":" + name;
    }
}
