// Stand-in for the workflow engine client API (com.ralnoro.workflow.framework.client).
package com.ralnoro.workflow.framework.client;

import java.io.Serializable;

/**
 * A workflow definition as the services list it: ID, label and version ("major.minor").
 */
public class ProcessDefinitionInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String label;
    private String version;

    /** For AMF, which sends the definitions to the Flex client as beans. */
    public ProcessDefinitionInfo() {
    }

    public ProcessDefinitionInfo(String id, String label, String version) {
        this.id = id;
        this.label = label;
        this.version = version;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return label + " " + version + " (" + id + ")";
    }
}
