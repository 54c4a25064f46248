// Stand-in for the configuration service's update error.
package com.ralnoro.svcs.config.client;

/**
 * Thrown when the configuration service cannot store a change.
 */
public class UpdateException extends Exception {
    private static final long serialVersionUID = 1L;

    public UpdateException(String message) {
        super(message);
    }
}
