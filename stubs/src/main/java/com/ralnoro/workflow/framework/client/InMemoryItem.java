// Stand-in for the workflow engine client API: common part of what InMemoryWorkflowEngine hands out.
package com.ralnoro.workflow.framework.client;

import java.util.HashMap;
import java.util.Map;

/**
 * ID, label, description and attributes of a task, transition or data object of the in-memory
 * engine. The engine has no resource bundles or labeled entities, so those keys are null.
 */
abstract class InMemoryItem implements WorkflowCommon {

    private final String id;
    private final String label;
    private final String description;
    private final Map<String, String> attributes = new HashMap<String, String>();

    InMemoryItem(String id, String label, String description) {
        this.id = id;
        this.label = label;
        this.description = description;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getLabeledEntityIdForName() {
        return null;
    }

    @Override
    public String getLabeledEntityIdForDescription() {
        return null;
    }

    @Override
    public String getResourceBundleKeyForName() {
        return null;
    }

    @Override
    public String getResourceBundleKeyForDescription() {
        return null;
    }

    @Override
    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + label + ", " + id + "]";
    }
}
