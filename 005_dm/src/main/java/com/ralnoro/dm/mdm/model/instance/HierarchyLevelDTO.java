/*
 * Copies a HierarchyLevel model into a mutable bean holding the hierarchy type, relationship type
 * and parent ids, the reverse relationship direction and a nested child level. The model
 * constructor follows the model's child chain recursively, so one call builds every level from
 * this one down to the leaf, whose child stays null.
 */
package com.ralnoro.dm.mdm.model.instance;

import com.ralnoro.dm.mdm.model.HierarchyLevel;

/**
 * DTO (POJO) for HierarchyLevel.
 *
 */
public class HierarchyLevelDTO
{
   /**
    * Identifier
    */
   private Integer id;

   /**
    * Hierarchy Type
    */
   private Integer hierarchyTypeId;

   /**
    * Relationship Type
    */
   private Integer relTypeId;

   /**
    * Reverse Relationship Direction
    */
   private String reverseRelDirection;

   /**
    * Parent
    */
   private Integer parentId;

   /**
    * Child, null when a leaf (bottom) level
    */
   private HierarchyLevelDTO child;

   /**
    * dto ctor
    */
   public HierarchyLevelDTO()
   {
   }

   /**
    * Model obj ctor
    * 
    * @param model The source HierarchyLevel
    */
   public HierarchyLevelDTO(HierarchyLevel model)
   {
      // The model must be non-null; a null model throws NullPointerException here, before any
      // field is set.
      this.id = model.getId();
      this.hierarchyTypeId = model.getHierarchyTypeId();
      this.reverseRelDirection = model.getReverseRelDirection();
      this.relTypeId = model.getRelTypeId();
      this.parentId = model.getParentId();
      // The recursion stops at the first model level whose child is null; each deeper level
      // becomes a new DTO.
      if (model.getChild() != null)
         this.child = new HierarchyLevelDTO(model.getChild());

   }

   public Integer getId()
   {
      return id;
   }

   public void setId(Integer id)
   {
      this.id = id;
   }

   public Integer getHierarchyTypeId()
   {
      return hierarchyTypeId;
   }

   public void setHierarchyTypeId(Integer hierarchyTypeId)
   {
      this.hierarchyTypeId = hierarchyTypeId;
   }

   public String getReverseRelDirection()
   {
      return reverseRelDirection;
   }

   public void setReverseRelDirection(String reverseRelDirection)
   {
      this.reverseRelDirection = reverseRelDirection;
   }

   public Integer getRelTypeId()
   {
      return relTypeId;
   }

   public void setRelTypeId(Integer relTypeId)
   {
      this.relTypeId = relTypeId;
   }

   public Integer getParentId()
   {
      return parentId;
   }

   public void setParentId(Integer parentId)
   {
      this.parentId = parentId;
   }

   public HierarchyLevelDTO getChild()
   {
      return child;
   }

   /**
    * Replaces the whole chain below this level; passing null makes this level the leaf.
    */
   public void setChild(HierarchyLevelDTO child)
   {
      this.child = child;
   }

}
