// Stand-in for the DM server client's process service run result: output variables by name.
package com.ralnoro.svcs.dmserver.client;

import java.util.Map;

/**
 * Output variables of one process service run.
 */
public class RunProcessServiceResponse {

    private final Map<String, String> outputVariables;

    public RunProcessServiceResponse(Map<String, String> outputVariables) {
        this.outputVariables = outputVariables;
    }

    public Map<String, String> getOutputVariables() {
        return outputVariables;
    }
}
