package com.ralnoro.dm.mdm.model.instance;

import com.ralnoro.dm.mdm.model.EntityType;
import com.ralnoro.dm.mdm.model.EntityTypeSource;
import com.ralnoro.dm.mdm.model.SourceSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * DTO of a source system. It keeps only the entity type sources of the entity types the user
 * may see, each with the tools the user's groups may run.
 */
public class SourceSystemDTO {

    private Integer id;
    private String label;
    private String description;
    private String path;
    private String contact;
    /**
     * Starts empty, so the constructor can add to it directly.
     */
    private Collection<EntityTypeSourceDTO> entityTypeSources = new ArrayList<EntityTypeSourceDTO>();

    public SourceSystemDTO() {
    }

    /**
     * @param model the source system
     * @param entityTypes the entity types visible to the user, by id
     * @param userGroups the user's groups
     */
    public SourceSystemDTO(SourceSystem model, Map<Integer, EntityType> entityTypes, Collection<String> userGroups) {
        this.id = model.getId();
        this.label = model.getLabel();
        this.description = model.getDescription();
        this.path = model.getPath();
        this.contact = model.getContact();
        // Only sources whose entity type is in the map are kept. With keys {1, 2} and sources for
        // types 1 and 3, only type 1 remains. An empty map drops every source.
        for (EntityTypeSource ets : model.getEntityTypeSources()) {
            if (entityTypes.containsKey(ets.getEntityTypeId())) {
                // Filtering the tools by the user's groups is left to EntityTypeSourceDTO.
                entityTypeSources.add(new EntityTypeSourceDTO(ets, userGroups));
            }
        }
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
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

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public Collection<EntityTypeSourceDTO> getEntityTypeSources() {
        return entityTypeSources;
    }

    public void setEntityTypeSources(Collection<EntityTypeSourceDTO> entityTypeSources) {
        this.entityTypeSources = entityTypeSources;
    }
}
