// Stand-in for the DM server client's job history query options.
package com.ralnoro.svcs.dmserver.client;

/**
 * Options of {@link JobHistoryService#queryJobHistoryWithoutMetadata}: the job run to report (null: all).
 */
public class JobStatusQueryOptions {

    private String jobId;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }
}
