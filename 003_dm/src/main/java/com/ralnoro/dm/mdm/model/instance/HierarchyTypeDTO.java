/*
 * Copies a HierarchyType model into a bean for the client; the no-arg constructor and setters let
 * it be rebuilt from sent data, and the levels travel as a chain that starts at child.
 */
package com.ralnoro.dm.mdm.model.instance;

import com.ralnoro.dm.mdm.model.HierarchyType;

/**
 * DTO of a hierarchy type with its chain of levels.
 */
public class HierarchyTypeDTO {

    private Integer id;
    private String hierarchyType;
    private String label;
    private String description;
    /**
     * First level of the hierarchy; it stays null when the model has no child.
     */
    private HierarchyLevelDTO child;

    public HierarchyTypeDTO() {
    }

    public HierarchyTypeDTO(HierarchyType model) {
        this.id = model.getId();
        this.hierarchyType = model.getHierarchyType();
        this.label = model.getLabel();
        this.description = model.getDescription();
        // The null check keeps child null instead of building a HierarchyLevelDTO from a missing
        // level; any deeper levels are left to HierarchyLevelDTO's own constructor.
        if (null != model.getChild()) {
            this.child = new HierarchyLevelDTO(model.getChild());
        }
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getHierarchyType() {
        return hierarchyType;
    }

    public void setHierarchyType(String hierarchyType) {
        this.hierarchyType = hierarchyType;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public HierarchyLevelDTO getChild() {
        return child;
    }

    public void setChild(HierarchyLevelDTO child) {
        this.child = child;
    }
}
