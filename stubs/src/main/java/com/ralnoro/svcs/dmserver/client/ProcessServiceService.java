// Stand-in for the DM server client's process service service; implemented by InMemoryDMServer.
package com.ralnoro.svcs.dmserver.client;

import java.net.URL;
import java.util.Locale;
import java.util.Map;

/**
 * Runs process services (macros in, variables out) and reads their parameters.
 */
public interface ProcessServiceService {

    RunProcessServiceResponse runProcessService(String path, Map<String, String> macros, String sasBackLevel, URL host, Locale locale, int timeout, Credentials credentials);

    ProcessServiceParameters getProcessServiceParameters(String path, String sasBackLevel, URL host, Locale locale, int timeout, Credentials credentials);
}
