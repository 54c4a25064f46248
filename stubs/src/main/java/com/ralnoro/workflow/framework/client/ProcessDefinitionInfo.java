// Stand-in for the workflow engine client API (com.ralnoro.workflow.framework.client).
package com.ralnoro.workflow.framework.client;

import java.io.Serializable;

/**
 * A workflow definition as the services list it: ID, label and version ("major.minor").
 */
public class ProcessDefinitionInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;
    private final String label;
    private final String version;

    public ProcessDefinitionInfo(String id, String label, String version) {
        this.id = id;
        this.label = label;
        this.version = version;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return label + " " + version + " (" + id + ")";
    }
}
