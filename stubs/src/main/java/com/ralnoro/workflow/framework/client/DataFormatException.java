// Stand-in for the workflow engine client API (com.ralnoro.workflow.framework.client).
package com.ralnoro.workflow.framework.client;

/**
 * A data object was read or written as a type it does not have, or a value could not be converted.
 */
public class DataFormatException extends Exception {
    private static final long serialVersionUID = 1L;

    public DataFormatException(String message) {
        super(message);
    }
}
