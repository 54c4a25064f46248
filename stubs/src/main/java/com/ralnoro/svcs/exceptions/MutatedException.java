// Stand-in for the platform's exception whose message was replaced before it reached the caller.
package com.ralnoro.svcs.exceptions;

/**
 * An exception that carries a replaced (sanitized) message instead of the original one.
 */
public class MutatedException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
