/*
 * Copies a SourceToolGroup's id, tool id, source system id, group and active flag into a bean for
 * the client; equality and hashing look only at the id and the tool id.
 */
package com.ralnoro.dm.mdm.model.instance;

import com.ralnoro.dm.mdm.model.SourceToolGroup;
import com.ralnoro.dm.model.util.ObjectUtils;

/**
 * DTO of a group's access to a source system tool.
 */
public class SourceToolGroupDTO {

    private Integer id;
    private Integer associatedId;
    private Integer contextId;
    private String group;
    /**
     * There is no default here: the flag is whatever the model held, or null for a DTO built with
     * the no-arg constructor.
     */
    private Character isActive;

    public SourceToolGroupDTO() {
    }

    public SourceToolGroupDTO(SourceToolGroup model) {
        this.id = model.getId();
        this.associatedId = model.getAssociatedId();
        this.contextId = model.getContextId();
        this.group = model.getGroup();
        this.isActive = model.getIsActive();
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getAssociatedId() {
        return associatedId;
    }

    public void setAssociatedId(Integer associatedId) {
        this.associatedId = associatedId;
    }

    public Integer getContextId() {
        return contextId;
    }

    public void setContextId(Integer contextId) {
        this.contextId = contextId;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public Character getIsActive() {
        return isActive;
    }

    public void setIsActive(Character isActive) {
        this.isActive = isActive;
    }

    @Override
    public int hashCode() {
        // The hash uses only the id, which is one of the two fields equals compares, so equal DTOs
        // always hash alike; DTOs with id 5 but tools 2 and 3 share hash 5 yet are unequal.
        return (null == id) ? 0 : id.hashCode();
    }

    /**
     * Equal when the id and the associated tool id are the same.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The exact class check means an instance of a subclass is never equal to this class.
        if (obj == null || getClass() != obj.getClass())
            return false;
        SourceToolGroupDTO other = (SourceToolGroupDTO) obj;
        // Group, context and flag are ignored, so two DTOs with the same id and tool but different
        // groups are equal, and a HashSet keeps only the first.
        return ObjectUtils.equals(id, other.id) && ObjectUtils.equals(associatedId, other.associatedId);
    }
}
