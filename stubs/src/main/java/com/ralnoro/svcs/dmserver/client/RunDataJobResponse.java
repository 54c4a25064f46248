// Stand-in for the DM server client's data job run result: output fields and rows.
package com.ralnoro.svcs.dmserver.client;

import java.util.List;

/**
 * Output of one data job run.
 */
public class RunDataJobResponse {

    private final List<FieldDefinition> outputFieldDefinitions;
    private final List<DataRow> outputDataRows;

    public RunDataJobResponse(List<FieldDefinition> outputFieldDefinitions, List<DataRow> outputDataRows) {
        this.outputFieldDefinitions = outputFieldDefinitions;
        this.outputDataRows = outputDataRows;
    }

    public List<FieldDefinition> getOutputFieldDefinitions() {
        return outputFieldDefinitions;
    }

    public List<DataRow> getOutputDataRows() {
        return outputDataRows;
    }
}
