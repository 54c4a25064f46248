// Stand-in for the DM server client's job history service; implemented by InMemoryDMServer.
package com.ralnoro.svcs.dmserver.client;

import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Reports the state of process job runs.
 */
public interface JobHistoryService {

    List<ProcessJobStatus> queryJobHistoryWithoutMetadata(JobStatusQueryOptions options, URL host, Locale locale, int timeout,
            Credentials credentials);
}
