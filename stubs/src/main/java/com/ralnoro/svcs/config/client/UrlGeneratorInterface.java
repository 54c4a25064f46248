// Stand-in for the platform's URL generator.
package com.ralnoro.svcs.config.client;

/**
 * Builds URLs into registered applications.
 */
public interface UrlGeneratorInterface {

    /**
     * The external URL of the application's registration, followed by the URI and, when not
     * empty, the query.
     */
    String generateExternalUrl(String applicationName, String uri, String query);
}
