// Stand-in for the DM server client's process job status.
package com.ralnoro.svcs.dmserver.client;

/**
 * State of one process job run.
 */
public class ProcessJobStatus {

    /** Run states. */
    public enum Status {
        RUNNING, COMPLETED
    }

    private final Status status;

    public ProcessJobStatus(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
