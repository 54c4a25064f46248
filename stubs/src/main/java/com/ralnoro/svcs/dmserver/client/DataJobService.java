// Stand-in for the DM server client's data job service; implemented by InMemoryDMServer.
package com.ralnoro.svcs.dmserver.client;

import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads a data job's parameters and runs it on input rows.
 */
public interface DataJobService {

    DataJobParameters getDataJobParameters(String path, Map<String, String> macros, String sasBackLevel, URL host, Locale locale, int timeout, Credentials credentials);

    /**
     * @param fields input fields of {@code rows}; null means the job's declared input fields
     * @param rows input rows; null means none
     * @param flags accepted and not used
     */
    RunDataJobResponse runDataJob(String path, List<FieldDefinition> fields, List<DataRow> rows, Map<String, String> macros,
            String sasBackLevel, int flags, URL host, Locale locale, int timeout, Credentials credentials);
}
