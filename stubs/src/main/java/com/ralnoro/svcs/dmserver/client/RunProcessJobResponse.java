// Stand-in for the DM server client's process job run result: the id of the started run.
package com.ralnoro.svcs.dmserver.client;

/**
 * Id of a started process job run, for {@link JobHistoryService} and {@link ProcessJobService#terminateJob}.
 */
public class RunProcessJobResponse {

    private final String id;

    public RunProcessJobResponse(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
