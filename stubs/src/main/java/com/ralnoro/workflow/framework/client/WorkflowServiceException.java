// Stand-in for the workflow engine client API (com.ralnoro.workflow.framework.client).
package com.ralnoro.workflow.framework.client;

/**
 * A workflow service refused a request; the response code follows HTTP (404 unknown, 409 wrong
 * state, ...).
 */
public class WorkflowServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int responseCode;

    public WorkflowServiceException(String message, int responseCode) {
        super(message);
        this.responseCode = responseCode;
    }

    public String getResponseMessage() {
        return getMessage();
    }

    public int getResponseCode() {
        return responseCode;
    }
}
