// Stand-in for the platform's object identity: the id of a configured object.
package com.ralnoro.svcs.commons;

/**
 * Identity of a configured object; two identities are equal when their ids are.
 */
public class ObjectIdentity {

    private final String id;

    public ObjectIdentity(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof ObjectIdentity) && id.equals(((ObjectIdentity) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
