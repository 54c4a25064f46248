// Stand-in for the platform's content framework: a content object that does not exist.
package com.ralnoro.svcs.content.framework.client;

/**
 * Thrown when a content object asked for does not exist.
 */
public class ObjectNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public ObjectNotFoundException(String message) {
        super(message);
    }
}
