package com.ralnoro.dm.mdm.model.instance;

import com.ralnoro.dm.model.util.CollectionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Access to metadata used throughout MDM.
 * 
 */
public class Metadata implements Serializable
{
   /**
    * Serialization id.
    */
   private static final long serialVersionUID = 1L;

   /**
    * The RelationshipTypes.
    */
   private List<RelationshipTypeDTO> relationshipTypes = new ArrayList<RelationshipTypeDTO>();

   /**
    * Get the RelationshipTypes.
    * 
    * @return An Iterable for the Relationship Types
    */
   public Iterable<RelationshipTypeDTO> getRelationshipTypes()
   {
      // Callers get a read-only view; changes go through the setter, which replaces the list.
      return Collections.unmodifiableList(this.relationshipTypes);
   }

   /**
    * Set the RelationshipTypes.
    * 
    * @param rts The new RelationshipTypes
    */
   public void setRelationshipTypes(Iterable<RelationshipTypeDTO> rts)
   {
      // The setter swaps in a new list, so views returned earlier keep showing the old contents.
      this.relationshipTypes = CollectionUtils.asList(rts);
   }

   /**
    * The SourceSystemDTOs.
    */
   private List<SourceSystemDTO> sourceSystems = new ArrayList<SourceSystemDTO>();

   /**
    * Get the SourceSystemDTOs.
    * 
    * @return An Iterable for the SourceSystemDTO values
    */
   public Iterable<SourceSystemDTO> getSourceSystems()
   {
      return Collections.unmodifiableList(this.sourceSystems);
   }

   /**
    * Set the SourceSystemDTOs.
    * 
    * @param values The new SourceSystemDTOs
    */
   public void setSourceSystems(Iterable<SourceSystemDTO> values)
   {
      this.sourceSystems = CollectionUtils.asList(values);
   }

   /**
    * The Languages.
    */
   private List<LanguageDTO> languages = new ArrayList<LanguageDTO>();

   /**
    * Get the Languages.
    * 
    * @return An Iterable for the Language values
    */
   public Iterable<LanguageDTO> getLanguages()
   {
      return Collections.unmodifiableList(this.languages);
   }

   /**
    * Set the Languages.
    * 
    * @param values The new Languages
    */
   public void setLanguages(Iterable<LanguageDTO> values)
   {
      this.languages = CollectionUtils.asList(values);
   }

   /**
    * The EntityTypeDTOs.
    */
   private List<EntityTypeDTO> entityTypes = new ArrayList<EntityTypeDTO>();

   /**
    * Get the EntityTypeDTOs.
    * 
    * @return An Iterable for the Entity Types
    */
   public Iterable<EntityTypeDTO> getEntityTypes()
   {
      return Collections.unmodifiableList(this.entityTypes);
   }

   /**
    * Set the EntityTypeDTOs.
    * 
    * @param ets The new EntityTypeDTOs
    */
   public void setEntityTypes(Iterable<EntityTypeDTO> ets)
   {
      this.entityTypes = CollectionUtils.asList(ets);
   }

   /**
    * The HierarchyTypeDTOs.
    */
   private List<HierarchyTypeDTO> hierarchyTypes = new ArrayList<HierarchyTypeDTO>();
   
   /**
    * Relationship diagram group threshold
    */
   private int relationshipDiagramGroupThreshold;

   /**
    * Get the HierarchyTypeDTOs.
    * 
    * @return An Iterable for the Hierarchy Types
    */
   public Iterable<HierarchyTypeDTO> getHierarchyTypes()
   {
      return Collections.unmodifiableList(this.hierarchyTypes);
   }

   /**
    * Set the HierarchyTypeDTOs.
    * 
    * @param values The new HierarchyTypeDTOs
    */
   public void setHierarchyTypes(Iterable<HierarchyTypeDTO> values)
   {
      this.hierarchyTypes = CollectionUtils.asList(values);
   }   

   /**
    * Get the relationship diagram group threshold
    * 
    * @return The threshold
    */
   public int getRelationshipDiagramGroupThreshold()
   {
      return relationshipDiagramGroupThreshold;
   }
   
   /**
    * Set the relationship diagram group threshold
    *  
    * @param value The new threshold
    */
   public void setRelationshipDiagramGroupThreshold(int value)
   {
      this.relationshipDiagramGroupThreshold = value;
   }
   
   /**
    * A flag to indicate whether search details is shown by default in search pages
    */
   private Boolean searchDetailsVisibleDefault = true;
   /**
    * Defaults to true until a caller sets it; a boxed value, so it may also be set to null.
    */
   public Boolean getSearchDetailsVisibleDefault() { return searchDetailsVisibleDefault; }
   public void setSearchDetailsVisibleDefault(Boolean value) { searchDetailsVisibleDefault = value; }

   /**
    * A flag to indicate whether cluster details is shown by default in cluster details page
    */
   private Boolean clusterDetailsVisibleDefault = true;
   /**
    * Defaults to true until a caller sets it; may be set to null.
    */
   public Boolean getClusterDetailsVisibleDefault() 
   { 
      return clusterDetailsVisibleDefault; 
   }
   public void setClusterDetailsVisibleDefault(Boolean value) { clusterDetailsVisibleDefault = value; }

   /**
    * Given an id, return an EntityTypeDTO.
    * 
    * @param id The EntityTypeDTO id to find
    * @return The EntityTypeDTO
    */
   public EntityTypeDTO getEntityType(Integer id)
   {
      // Linear search; an entity type with a null id throws here, and a missing id returns null.
      for (EntityTypeDTO type : this.getEntityTypes())
         if (type.getId().equals(id))
            return type;
      return null;
   }
}
