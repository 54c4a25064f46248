package com.ralnoro.dm.remediation.model;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlTransient;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Common base of the remediation tasks, items and issues: id, name, audit fields, their
 * formatted time stamps, and the link to the parent object.
 */
public abstract class ModelObject implements Serializable {

    /**
     * Fixed, so serialized copies written before a field change still deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Primitive: an unset id reads as 0, never null.
     */
    private int id;
    private String name;
    private Date createDate;
    private String createdBy;
    /**
     * Set apart from createDate. Setting the date does not update this string.
     */
    private String createdTimeStamp;
    private Date modifiedDate;
    private String modifiedBy;
    /**
     * Like createdTimeStamp, this is not derived from modifiedDate here.
     */
    private String modifiedTimeStamp;
    /**
     * parentId and parent are set independently. Changing one never updates the other.
     */
    private int parentId;
    private ModelObject parent;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getCreatedTimeStamp() {
        return createdTimeStamp;
    }

    public void setCreatedTimeStamp(String createdTimeStamp) {
        this.createdTimeStamp = createdTimeStamp;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public String getModifiedTimeStamp() {
        return modifiedTimeStamp;
    }

    public void setModifiedTimeStamp(String modifiedTimeStamp) {
        this.modifiedTimeStamp = modifiedTimeStamp;
    }

    /**
     * Id of the parent object: the item of an issue, the task of an item.
     */
    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    /**
     * Kept out of XML and JSON so that serializing a child does not walk back up to its parent.
     */
    @XmlTransient
    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    public ModelObject getParent() {
        return parent;
    }

    public void setParent(ModelObject parent) {
        this.parent = parent;
    }
}
