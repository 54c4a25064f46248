// Stand-in for the platform's directive service: a named place in an application.
package com.ralnoro.svcs.directives.client;

/**
 * A directive: an application and a URI within it.
 */
public class Directive {

    private final String appName;
    private final String uri;

    public Directive(String appName, String uri) {
        this.appName = appName;
        this.uri = uri;
    }

    public String getAppName() {
        return appName;
    }

    public String getUri() {
        return uri;
    }
}
