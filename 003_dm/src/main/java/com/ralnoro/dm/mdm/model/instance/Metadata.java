/*
 * Holds the whole metadata set as five lists: relationship types, source systems, languages,
 * entity types and hierarchy types. Each getter returns a read-only view of the current list. Each
 * setter swaps in the list made by CollectionUtils.asList, so a view taken before a setter call
 * keeps showing the old list.
 */
package com.ralnoro.dm.mdm.model.instance;

import com.ralnoro.dm.model.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provides the data transfer object for a metadata instance that corresponds to a
 * given metadata specification.
 */ 
public class Metadata {
    // Relationship Types
    private List<RelationshipTypeDTO> relationshipTypes = new ArrayList<RelationshipTypeDTO>();

    public Iterable<RelationshipTypeDTO> getRelationshipTypes() {
        // Callers cannot add or remove through the returned view; changes go through the setter.
        return Collections.unmodifiableList(relationshipTypes);
    }

    public void setRelationshipTypes(Iterable<RelationshipTypeDTO> rts) {
        relationshipTypes = CollectionUtils.asList(rts);
    }

    // Source Systems
    private List<SourceSystemDTO> sourceSystems = new ArrayList<SourceSystemDTO>();

    public Iterable<SourceSystemDTO> getSourceSystems() {
        return Collections.unmodifiableList(sourceSystems);
    }

    public void setSourceSystems(Iterable<SourceSystemDTO> values) {
        sourceSystems = CollectionUtils.asList(values);
    }

    private List<LanguageDTO> languages = new ArrayList<LanguageDTO>();

    public Iterable<LanguageDTO> getLanguages() {
        return Collections.unmodifiableList(languages);
    }

    public void setLanguages(Iterable<LanguageDTO> values) {
        languages = CollectionUtils.asList(values);
    }

    // Entity Types
    private List<EntityTypeDTO> entityTypes = new ArrayList<EntityTypeDTO>();

    public Iterable<EntityTypeDTO> getEntityTypes() {
        return Collections.unmodifiableList(entityTypes);
    }

    public void setEntityTypes(Iterable<EntityTypeDTO> ets) {
        entityTypes = CollectionUtils.asList(ets);
    }

    // Hierarchy Types
    private List<HierarchyTypeDTO> hierarchyTypes = new ArrayList<HierarchyTypeDTO>();

    public Iterable<HierarchyTypeDTO> getHierarchyTypes() {
        return Collections.unmodifiableList(hierarchyTypes);
    }

    public void setHierarchyTypes(Iterable<HierarchyTypeDTO> values) {
        hierarchyTypes = CollectionUtils.asList(values);
    }

    /**
     * Scans the entity types in order and returns the first whose id equals the argument, or null
     * when none does.
     */
    public EntityTypeDTO getEntityType(Integer id) 
    {
        for (EntityTypeDTO type : getEntityTypes()) {
            if (type.getId().equals(id)) {
                return type;
            }
        }

        return null;
    }
}
