// Stand-in for the configuration service's application registration: where an application is served.
package com.ralnoro.svcs.config.client;

import java.net.URI;

/**
 * Where an application is served. Inside and outside the site the addresses are the same here.
 */
public class ApplicationRegistration {

    private final String url;

    /**
     * @param url the application's URL, e.g. {@code http://localhost:8080/dm/}
     */
    public ApplicationRegistration(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getExternalUrl() {
        return url;
    }

    /**
     * @return the URL's path without a trailing slash, e.g. {@code /dm}
     */
    public String getContext() {
        return withoutTrailingSlash(URI.create(url).getPath());
    }

    /**
     * @return the URL without a trailing slash, e.g. {@code http://localhost:8080/dm}
     */
    public String getExternalContext() {
        return withoutTrailingSlash(url);
    }

    private static String withoutTrailingSlash(String text) {
        return text.endsWith("/") ? text.substring(0, text.length() - 1) : text;
    }
}
