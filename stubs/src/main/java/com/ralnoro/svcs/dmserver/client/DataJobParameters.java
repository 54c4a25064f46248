// Stand-in for the DM server client's data job parameters: the fields and macros a data job declares.
package com.ralnoro.svcs.dmserver.client;

import java.util.List;

/**
 * Input and output fields and input variables (macros) of a data job.
 */
public class DataJobParameters {

    private final List<FieldDefinition> inputFieldDefinitions;
    private final List<FieldDefinition> outputFieldDefinitions;
    private final List<String> inputVariableNames;

    public DataJobParameters(List<FieldDefinition> inputFieldDefinitions, List<FieldDefinition> outputFieldDefinitions,
            List<String> inputVariableNames) {
        this.inputFieldDefinitions = inputFieldDefinitions;
        this.outputFieldDefinitions = outputFieldDefinitions;
        this.inputVariableNames = inputVariableNames;
    }

    public List<FieldDefinition> getInputFieldDefinitions() {
        return inputFieldDefinitions;
    }

    public List<FieldDefinition> getOutputFieldDefinitions() {
        return outputFieldDefinitions;
    }

    public List<String> getInputVariableNames() {
        return inputVariableNames;
    }
}
