// Stand-in for the configuration service's unknown-application error.
package com.ralnoro.svcs.config.client;

/**
 * Thrown when the configuration service holds no application of the given name.
 */
public class ApplicationNotFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ApplicationNotFoundException(String appName) {
        super("Application not found: " + appName);
    }
}
