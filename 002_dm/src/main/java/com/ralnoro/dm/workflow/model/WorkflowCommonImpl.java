/*
 * Base for the workflow model types: holds an id, label, description, two labeled-entity ids, two
 * resource bundle keys and a string attribute map, and defines identity by id. The id, label and
 * description getters turn null into an empty string, while the four localisation getters return
 * stored values as they are. Equals and hashCode both depend on whether the id is blank. Changing
 * the id of an object held in a HashSet, or used as a HashMap key, makes it unfindable there.
 */
package com.ralnoro.dm.workflow.model;

import com.ralnoro.workflow.framework.client.WorkflowCommon;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class WorkflowCommonImpl implements WorkflowCommon, Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String label;
    private String description;
    private String labeledEntityIdForName;
    private String labeledEntityIdForDescription;
    private String resourceBundleKeyForName;
    private String resourceBundleKeyForDescription;
    /**
     * Starts empty so setAttribute works on a new object; setAttributes and the copy constructor
     * replace it with the given map.
     */
    private Map<String, String> attributes = new HashMap<String, String>();

    public WorkflowCommonImpl() {
    }

    public WorkflowCommonImpl(WorkflowCommon obj) {
        this.id = obj.getId();
        this.label = obj.getLabel();
        this.description = obj.getDescription();
        this.labeledEntityIdForName = obj.getLabeledEntityIdForName();
        this.labeledEntityIdForDescription = obj.getLabeledEntityIdForDescription();
        this.resourceBundleKeyForName = obj.getResourceBundleKeyForName();
        this.resourceBundleKeyForDescription = obj.getResourceBundleKeyForDescription();
        // Keeps the map the source returns rather than a copy of it, so later setAttribute calls
        // write into that map, and a null result makes them throw.
        this.attributes = obj.getAttributes();
    }

    public WorkflowCommonImpl(String id, String label, String description, String labeledEntityIdForName,
            String labeledEntityIdForDescription, String resourceBundleKeyForName,
            String resourceBundleKeyForDescription) {
        this.id = id;
        this.label = label;
        this.description = description;
        this.labeledEntityIdForName = labeledEntityIdForName;
        this.labeledEntityIdForDescription = labeledEntityIdForDescription;
        this.resourceBundleKeyForName = resourceBundleKeyForName;
        this.resourceBundleKeyForDescription = resourceBundleKeyForDescription;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return (null == id ? "" : id);
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String getLabel() {
        return (null == label ? "" : label);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getDescription() {
        return (null == description ? "" : description);
    }

    public void setLabeledEntityIdForName(String labeledEntityIdForName) {
        this.labeledEntityIdForName = labeledEntityIdForName;
    }

    public void setLabeledEntityIdForDescription(String labeledEntityIdForDescription) {
        this.labeledEntityIdForDescription = labeledEntityIdForDescription;
    }

    @Override
    public String getLabeledEntityIdForName() {
        return labeledEntityIdForName;
    }

    @Override
    public String getLabeledEntityIdForDescription() {
        return labeledEntityIdForDescription;
    }

    public void setResourceBundleKeyForName(String resourceBundleKeyForName) {
        this.resourceBundleKeyForName = resourceBundleKeyForName;
    }

    @Override
    public String getResourceBundleKeyForName() {
        return resourceBundleKeyForName;
    }

    public void setResourceBundleKeyForDescription(String resourceBundleKeyForDescription) {
        this.resourceBundleKeyForDescription = resourceBundleKeyForDescription;
    }

    @Override
    public String getResourceBundleKeyForDescription() {
        return resourceBundleKeyForDescription;
    }

    @Override
    public Map<String, String> getAttributes() {
        return attributes;
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public void setAttribute(String name, String value) {
        this.attributes.put(name, value);
    }

    /**
     * Abstract so that every concrete model type must give its own description.
     */
    @Override
    public abstract String toString();

    @Override
    public int hashCode() {
        // A null, empty or whitespace-only id falls back to identity hashing, matching equals,
        // which treats such objects as equal only to themselves. For example, id "T1" hashes as
        // "T1".hashCode(), while id "  " uses Object.hashCode.
        if (null == StringUtils.trimToNull(this.id)) {
            return super.hashCode();
        }
        return this.id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // Any WorkflowCommonImpl subclass qualifies, so a TaskImpl and a TaskInfoImpl with the
        // same id compare equal.
        if (!(obj instanceof WorkflowCommonImpl)) {
            return false;
        }

        if (null == StringUtils.trimToNull(this.id)) {
            return false;
        }

        // This id is not blank here, and the other's getId() turns a null id into "", so such an
        // object cannot match. For example, "T1" against "T1" is equal.
        return this.getId().equals(((WorkflowCommonImpl) obj).getId());
    }
}
