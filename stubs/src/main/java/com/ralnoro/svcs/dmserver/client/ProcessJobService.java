// Stand-in for the DM server client's process (batch) job service; implemented by InMemoryDMServer.
package com.ralnoro.svcs.dmserver.client;

import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Starts process jobs, reads their parameters and stops runs.
 */
public interface ProcessJobService {

    /**
     * Starts a run of the job; {@code label}, {@code extra} and {@code synchronous} are accepted and not used.
     */
    RunProcessJobResponse runProcessJob(String path, String label, Map<String, String> macros, List<?> extra,
            boolean synchronous, String sasBackLevel, URL host, Locale locale, int timeout, Credentials credentials);

    ProcessJobParameters getProcessJobParameters(String path, String sasBackLevel, URL host, Locale locale, int timeout, Credentials credentials);

    void terminateJob(String jobId, boolean delayed, String sasBackLevel, URL host, Locale locale, int timeout, Credentials credentials);
}
