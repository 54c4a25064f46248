package com.ralnoro.dm.mdm.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents preview parameters to be displayed to the user, usually a combination of entity fields and tool specific
 * fields.
 */
public class ToolPreviewParameters {

    /**
     * Preview fields shown to the user, split into inputs and outputs.
     */
    private List<MatchedField> inputFields  = new ArrayList<>();
    private List<MatchedField> outputputFields = new ArrayList<>();

    public List<MatchedField> getInputFields() {
        return inputFields;
    }

    /**
     * Replaces the list by reference; later adds go into the given list.
     */
    public void setInputFields(List<MatchedField> inputs) {
        inputFields = inputs;
    }

    public List<MatchedField> getOutputFields() {
        return outputputFields;
    }

    /**
     * Replaces the list by reference; later adds go into the given list.
     */
    public void setOutputFields(List<MatchedField> outputs) {
        outputputFields = outputs;
    }

    public void addInputField(MatchedField field) {
        inputFields.add(field);
    }

    public void addOutputField(MatchedField field) {
        outputputFields.add(field);
    }

}
