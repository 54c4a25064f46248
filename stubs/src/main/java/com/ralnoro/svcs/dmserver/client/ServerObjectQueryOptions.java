// Stand-in for the DM server client's object query options: which object types a query returns.
package com.ralnoro.svcs.dmserver.client;

import java.util.EnumSet;
import java.util.Set;

/**
 * Options of {@link ServerObjectQueryService#queryObjects}: the types to list (add to the set).
 */
public class ServerObjectQueryOptions {

    private final Set<ServerObject.Type> includedTypes = EnumSet.noneOf(ServerObject.Type.class);

    public Set<ServerObject.Type> getIncludedTypes() {
        return includedTypes;
    }
}
