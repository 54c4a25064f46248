package com.ralnoro.dm.mdm.model.instance;

import com.ralnoro.dm.mdm.model.AttributeType;
import com.ralnoro.dm.model.impl.ModelObjectImpl;
import com.ralnoro.dm.model.util.StringUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * A holder for populating Attribute data.
 * 
 */
public class AttributeTypeDTO extends ModelObjectImpl
{
   /**
    * The factory.
    */
   public static class Factory
   {
      /**
       * Given an EntityType and an AttributeType, build and return an
       * AttributeTypeDTO
       * 
       * @param et   An EntityTypeDTO.
       * @param attr An attrbute
       * @return The DTO
       */
      public AttributeTypeDTO build(EntityTypeDTO et, AttributeType attr)
      {
         // A null source attribute yields null rather than an empty DTO, so callers that add the
         // result to a collection may store null entries.
         return attr != null ? new AttributeTypeDTO(this, et, attr) : null;
      }
   }

   /**
    * The attribute name.
    */
   private String name = "ATTRIBUTE";
   /**
    * The owning entity type id.
    */
   private Integer entityTypeId;
   /**
    * The data type id.
    */
   private Integer dataTypeId;
   /**
    * The data type length.
    */
   private Integer length;
   /**
    * The label.
    */
   private String label;
   /**
    * The description.
    */
   private String description;
   /**
    * The constraint.
    */
   private String constraint;
   /**
    * The required flag (Y/N).
    */
   private Character requiredFlag = 'N';
   /**
    * The readonly flag (Y/N).
    */
   private Character readonlyFlag = 'N';
   /**
    * The parent attribute id.
    */
   private Integer parentId;
   /**
    * The encrypt flag (Y/N).
    */
   private Character encryptedFlag = 'N';
   /**
    * The order of the attribute in the search details.
    */
   private Integer searchDisplayOrder = 0;
   /**
    * The order of the attribute in the table.
    */
   private Integer tableDisplayOrder = 0;
   /**
    * The order of the attribute in the cluster details.
    */
   private Integer clusterDisplayOrder = 0;
   /**
    * If flux attribute, the children flux attributes.
    */
   private Set<AttributeTypeDTO> children = new HashSet<AttributeTypeDTO>();

   /**
    * Attribute default ctor.
    */
   public AttributeTypeDTO()
   {}

   /**
    * Build from an AttributeType.
    * 
    * @param factory Return a factory for children
    * @param et      An EntityTypeDTO.
    * @param attr    A source AttributeType
    */
   private AttributeTypeDTO(Factory factory, EntityTypeDTO et, AttributeType attr)
   {
      // Every field is overwritten from the source, so the field defaults such as the name
      // "ATTRIBUTE" and the 'N' flags only hold for the no-argument constructor.
      this.setId(attr.getId());
      this.name = attr.getName();
      // The owning id comes from the entity DTO, not from the attribute, so the DTO must already
      // have its id set when this runs.
      this.entityTypeId = et.getId();
      this.dataTypeId = attr.getDataTypeId();
      this.length = attr.getDataTypeLength();
      this.label = attr.getLabel();
      this.description = attr.getDescription();
      this.constraint = attr.getConstraint();
      this.requiredFlag = attr.getRequiredFlag();
      this.readonlyFlag = attr.getReadOnlyFlag();
      // A non-null parent id is what marks this attribute as a flux child; isFluxAttribute depends
      // on it.
      if (attr.getParent() != null)
      {
         this.parentId = attr.getParent().getId();
      }
      else
      {
         this.parentId = null;
      }
      this.encryptedFlag = attr.getEncryptFlag();
      this.searchDisplayOrder = attr.getSearchDisplayOrder();
      this.tableDisplayOrder = attr.getTableDisplayOrder();
      this.clusterDisplayOrder = attr.getClusterDisplayOrder();
   }

   /**
    * Get the attribute name.
    * 
    * @return Its name
    */
   public String getName()
   {
      return this.name;
   }

   /**
    * Set the attribute name.
    * 
    * @param name Its new name
    */
   public void setName(String name)
   {
      this.name = name;
   }

   /**
    * Get the owning entity type id.
    * 
    * @return The id
    */
   public Integer getEntityTypeId()
   {
      return entityTypeId;
   }

   /**
    * Set the owning entity type id.
    * 
    * @param typeId The new id
    */
   public void setEntityTypeId(Integer typeId)
   {
      this.entityTypeId = typeId;
   }

   /**
    * Get the data type id.
    * 
    * @return The id
    */
   public Integer getDataTypeId()
   {
      return dataTypeId;
   }

   /**
    * Set the data type id.
    * 
    * @param typeId The new id
    */
   public void setDataTypeId(Integer typeId)
   {
      this.dataTypeId = typeId;
   }

   /**
    * Get the data type length.
    * 
    * @return Its length
    */
   public Integer getLength()
   {
      return this.length;
   }

   /**
    * Set the data type length.
    * 
    * @param length Its new length
    */
   public void setLength(Integer length)
   {
      this.length = length;
   }

   /**
    * Get the label.
    * 
    * @return The label
    */
   public String getLabel()
   {
      // A blank label falls back to the name, so callers never see an empty label while the name
      // is set.
      return StringUtils.isBlank(label) ? name : label;
   }

   /**
    * Set the label.
    * 
    * @param label The new label
    */
   public void setLabel(String label)
   {
      this.label = label;
   }

   /**
    * Get the description.
    * 
    * @return The description
    */
   public String getDescription()
   {
      // Null descriptions are returned as empty strings so display code need not check for null.
      return null == description ? "" : description;
   }

   /**
    * Set the description.
    * 
    * @param desc The new description
    */
   public void setDescription(String desc)
   {
      this.description = desc;
   }

   /**
    * Get the constraint.
    * 
    * @return The constraint
    */
   public String getConstraint()
   {
      return this.constraint;
   }

   /**
    * Set the constraint.
    * 
    * @param cons The new constraint.
    */
   public void setConstraint(String cons)
   {
      this.constraint = cons;
   }

   /**
    * Get the required flag.
    * 
    * @return Y or N
    */
   public Character getRequiredFlag()
   {
      return this.requiredFlag;
   }

   /**
    * Set the required flag.
    * 
    * @param req Y or N
    */
   public void setRequiredFlag(Character req)
   {
      this.requiredFlag = req;
   }

   /**
    * Get the readonly flag.
    * 
    * @return Y or N
    */
   public Character getReadOnlyFlag()
   {
      return this.readonlyFlag;
   }

   /**
    * Set the readonly flag.
    * 
    * @param ro Y or N
    */
   public void setReadOnlyFlag(Character ro)
   {
      this.readonlyFlag = ro;
   }

   /**
    * Get the parent id (flux attribute)
    * 
    * @return The id
    */
   public Integer getParentId()
   {
      return parentId;
   }

   /**
    * Get the encrypt flag.
    * 
    * @return Y or N
    */
   public Character getEncryptFlag()
   {
      return this.encryptedFlag;
   }

   /**
    * Set the encrypt flag.
    * 
    * @param enc Y or N
    */
   public void setEncryptFlag(Character enc)
   {
      this.encryptedFlag = enc;
   }

   /**
    * Get the display order during search
    * 
    * @return The ordinal number
    */
   public Integer getSearchDisplayOrder()
   {
      return searchDisplayOrder;
   }

   /**
    * Set the attribute display order during search.
    * 
    * @param searchDisplayOrder The ordinal number
    */
   public void setSearchDisplayOrder(Integer searchDisplayOrder)
   {
      this.searchDisplayOrder = searchDisplayOrder;
   }

   /**
    * Get the attribute display order during table display.
    * 
    * @return The ordinal number
    */
   public Integer getTableDisplayOrder()
   {
      return tableDisplayOrder;
   }

   /**
    * Set the attribute display order during table display.
    * 
    * @param tableDisplayOrder The ordinal number
    */
   public void setTableDisplayOrder(Integer tableDisplayOrder)
   {
      this.tableDisplayOrder = tableDisplayOrder;
   }

   /**
    * Get the attribute display order during cluster detail display.
    * 
    * @return The ordinal number
    */
   public Integer getClusterDisplayOrder()
   {
      return clusterDisplayOrder;
   }

   /**
    * Set the attribute display order during cluster detail display.
    * 
    * @param clusterDisplayOrder The ordinal number
    */
   public void setClusterDisplayOrder(Integer clusterDisplayOrder)
   {
      this.clusterDisplayOrder = clusterDisplayOrder;
   }

   /**
    * Get the children attributes.
    * 
    * @return A Set of DTOs
    */
   @SuppressWarnings("unchecked")
   public Collection<AttributeTypeDTO> getChildren()
   {
      // The live set is returned, so callers can add children directly; the constructor of
      // EntityTypeDTO relies on this.
      return (Collection<AttributeTypeDTO>) children;
   }

   /**
    * Set the children attributes.
    * 
    * @param children A Set of DTOs
    */
   public void setChildren(Collection<AttributeTypeDTO> children)
   {
      // The set is cleared and refilled rather than replaced, so an earlier reference from
      // getChildren stays current; a null argument throws after the set is already cleared.
      this.children.clear();
      this.children.addAll(children);
   }

   /**
    * Is the attribute a flux type.
    * 
    * @return true if a flux type, false otherwise
    */
   public boolean isFluxAttribute()
   {
      // Only attributes with a parent count as flux attributes; top-level attributes return false.
      return parentId != null;
   }

   /*
    * (non-Javadoc)
    * 
    * @see java.lang.Object#toString()
    */
   public String toString()
   {
      return name + "[id=" + getId() + "]";
   }

   /*
    * (non-Javadoc)
    * 
    * @see java.lang.Object#hashCode()
    */
   public int hashCode()
   {
      final int prime = 31;
      int result = 1;
      // The hash uses only the id, matching equals; two DTOs without ids hash alike but are never
      // equal.
      result = prime * result + ((getId() == null) ? 0 : getId().hashCode());
      return result;
   }

   /*
    * (non-Javadoc)
    * 
    * @see java.lang.Object#equals(java.lang.Object)
    */
   @SuppressWarnings("rawtypes")
   public boolean equals(Object obj)
   {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;
      AttributeTypeDTO other = (AttributeTypeDTO) obj;
      // Two distinct instances are equal only when both have ids and the ids match; an unsaved DTO
      // with a null id equals only itself.
      if (null != this.getId() && null != other.getId())
      {
         if (!this.getId().equals(other.getId()))
         {
            return false;
         }
      }
      else
      {
         return false;
      }
      return true;
   }

}
