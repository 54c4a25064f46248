// Stand-in for the DM server client's object service; implemented by InMemoryDMServer.
package com.ralnoro.svcs.dmserver.client;

import java.net.URL;
import java.util.Locale;

/**
 * Stores and removes job files on the server.
 */
public interface ServerObjectService {

    void postObject(String path, ServerObject.Type type, byte[] contents, URL host, Locale locale, int timeout,
            Credentials credentials);

    void deleteObject(String path, ServerObject.Type type, URL host, Locale locale, int timeout, Credentials credentials);
}
