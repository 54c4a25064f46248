// Stand-in for the DM server client's process (batch) job parameters: the variables the job declares.
package com.ralnoro.svcs.dmserver.client;

import java.util.List;

/**
 * Input and output variables (macros) of a process (batch) job.
 */
public class ProcessJobParameters {

    private final List<String> inputVariableNames;
    private final List<String> outputVariableNames;

    public ProcessJobParameters(List<String> inputVariableNames, List<String> outputVariableNames) {
        this.inputVariableNames = inputVariableNames;
        this.outputVariableNames = outputVariableNames;
    }

    public List<String> getInputVariableNames() {
        return inputVariableNames;
    }

    public List<String> getOutputVariableNames() {
        return outputVariableNames;
    }
}
