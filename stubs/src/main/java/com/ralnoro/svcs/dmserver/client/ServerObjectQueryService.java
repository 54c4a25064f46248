// Stand-in for the DM server client's object query service; implemented by InMemoryDMServer.
package com.ralnoro.svcs.dmserver.client;

import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lists the objects the server holds, by type.
 */
public interface ServerObjectQueryService {

    /**
     * @return one entry per included type, each with the objects of that type
     */
    Map<ServerObject.Type, List<ServerObject>> queryObjects(ServerObjectQueryOptions options, URL host, Locale locale,
            int timeout, Credentials credentials);
}
