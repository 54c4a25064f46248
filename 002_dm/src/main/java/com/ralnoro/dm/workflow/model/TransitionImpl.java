/*
 * Models a workflow transition: the shared id, label and localisation fields plus a path string.
 * It can be built blank, copied from another transition, built from explicit values, or built from
 * an id alone.
 */
package com.ralnoro.dm.workflow.model;

import com.ralnoro.workflow.framework.client.Transition;

import java.io.Serializable;
import java.util.Map;

public class TransitionImpl extends WorkflowCommonImpl
        implements Transition, Serializable {

    private static final long serialVersionUID = 1L;

    private String path;

    public TransitionImpl() {
    }

    public TransitionImpl(Transition obj) {
        super(obj);
        this.path = obj.getPath();
    }

    public TransitionImpl(String id, String label, String description,
            String path, Map<String, String> attributes) {

        // Short form without localisation; nulls fill the four key fields.
        this(id, label, description, null, null, null, null, path, attributes);
    }

    public TransitionImpl(String id, String label, String description,
            String labeledEntityIdForName, String labeledEntityIdForDescription,
            String resourceBundleKeyForName,
            String resourceBundleKeyForDescription, String path,
            Map<String, String> attributes) {

        super(id, label, description, labeledEntityIdForName,
                labeledEntityIdForDescription, resourceBundleKeyForName,
                resourceBundleKeyForDescription);

        this.path = path;
        // Replaces the empty default map with the given one, so a null attributes argument makes
        // getAttribute and setAttribute throw NullPointerException.
        super.setAttributes(attributes);
    }

    public TransitionImpl(String id) {
        // Sets only the id; label and description read back as empty strings and the path stays
        // null.
        super(id, null, null, null, null, null, null);
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String getPath() {
        return this.path;
    }

    @Override
    public String toString() {
        return "Transition: Label:" + this.getLabel() + " ID: " + this.getId()
                + "Path: " + this.getPath();
    }
}
