package com.ralnoro.dm.mdm.model.instance;

import com.ralnoro.dm.mdm.model.RelationshipType;
import com.ralnoro.dm.mdm.model.RelationshipTypeMatch;
import com.ralnoro.dm.mdm.model.impl.RetireableModelObjectImpl;
import com.ralnoro.dm.model.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * DTO for conveying data from a RelationshipType.
 * 
 */
public class RelationshipTypeDTO extends RetireableModelObjectImpl
{
   /**
    * The relation ship type.
    */
   private String relationshipType;
   /**
    * The relation ship type label.
    */
   private String relationshipTypeLabel;
   /**
    * The inverse label.
    */
   private String inverseRelationshipTypeLabel;
   /**
    * The description.
    */
   private String description;
   /**
    * The sort order for list display.
    */
   private Integer sortOrder;
   /**
    * The sort order of the inverse.
    */
   private Integer inverseSortOrder;
   /**
    * The source id.
    */
   private Integer sourceId;
   /**
    * The target id.
    */
   private Integer targetId;
   /**
    * The matches for the reltypes
    */
   private List<RelationshipTypeMatchDTO> matches = new ArrayList<RelationshipTypeMatchDTO>();

   /**
    * Dummy constructor.
    */
   public RelationshipTypeDTO()
   {}

   /**
    * Build from a RelationshipType
    * 
    * @param relType The source data
    */
   public RelationshipTypeDTO(RelationshipType relType)
   {
      this.relationshipType = relType.getRelationshipType();
      this.relationshipTypeLabel = relType.getLabel();
      this.inverseRelationshipTypeLabel = relType.getInverseLabel();
      this.description = relType.getDescription();
      this.sortOrder = relType.getSortOrder();
      this.inverseSortOrder = relType.getInverseSortOrder();
      this.sourceId = relType.getSourceId();
      this.targetId = relType.getTargetId();
      // The id is assigned directly to the inherited field, not through setId.
      this.id = relType.getId();
      this.setValidTo(relType.getValidTo());
      this.setValidFrom(relType.getValidFrom());
      // Validity dates and the dirty flag are carried over so the copy keeps the source's retire
      // and change state.
      this.setDirty(relType.isDirty());
      for (RelationshipTypeMatch relTypeMatch : relType.getMatches())
      {
         this.matches.add(new RelationshipTypeMatchDTO(relTypeMatch));
      }
   }

   public String getRelationshipType()
   {
      return this.relationshipType;
   }

   public void setRelationshipType(String relationshipType)
   {
      this.relationshipType = relationshipType;
   }

   public String getDescription()
   {
      return null == description ? "" : description;
   }

   public void setDescription(String description)
   {
      this.description = description;
   }

   public String getLabel()
   {
      // A blank label falls back to the relationship type.
      return StringUtils.isBlank(relationshipTypeLabel) ? relationshipType : relationshipTypeLabel;
   }

   public void setLabel(String relationshipTypeLabel)
   {
      this.relationshipTypeLabel = relationshipTypeLabel;
   }

   public String getInverseLabel()
   {
      // A blank inverse label also falls back to the relationship type, not to the forward label.
      return StringUtils.isBlank(inverseRelationshipTypeLabel) ? relationshipType
              : inverseRelationshipTypeLabel;
   }

   public void setInverseLabel(String inverseRelationshipTypeLabel)
   {
      this.inverseRelationshipTypeLabel = inverseRelationshipTypeLabel;
   }

   public Integer getSortOrder()
   {
      return sortOrder;
   }

   public void setSortOrder(Integer sortOrder)
   {
      this.sortOrder = sortOrder;
   }

   public Integer getInverseSortOrder()
   {
      return inverseSortOrder;
   }

   public void setInverseSortOrder(Integer inverseSortOrder)
   {
      this.inverseSortOrder = inverseSortOrder;
   }

   public Integer getSourceId()
   {
      return sourceId;
   }

   public void setSourceId(Integer sourceId)
   {
      this.sourceId = sourceId;
   }

   public Integer getTargetId()
   {
      return targetId;
   }

   public void setTargetId(Integer targetId)
   {
      this.targetId = targetId;
   }

   /**
    * Adds the given {@link RelationshipTypeMatchDTO} to the matches of this {@link RelationshipTypeDTO}
    * 
    * @param aMatch - The instance of {@link RelationshipTypeMatchDTO} to be added to the matches
    *           of this {@link RelationshipTypeDTO}
    */
   public void addMatch(RelationshipTypeMatchDTO aMatch)
   {
      matches.add(aMatch);
   }

   /**
    * Returns all the {@link RelationshipTypeMatchDTO}s of this {@link RelationshipTypeDTO}
    * 
    * @return All the {@link RelationshipTypeMatchDTO}s of this {@link RelationshipTypeDTO}
    */
   public List<RelationshipTypeMatchDTO> getMatches()
   {
      // The live list is returned, so callers can change the matches directly.
      return matches;
   }

   /**
    * @param matches The matches to set.
    */
   public void setMatches(List<RelationshipTypeMatchDTO> matches)
   {
      // The list is stored as given, not copied, so later changes by the caller show here; null
      // makes addMatch throw.
      this.matches = matches;
   }

   public String toString()
   {
      return "RelationshipTypeDTO [id=" + this.getId() + "]";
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
      RelationshipTypeDTO other = (RelationshipTypeDTO) obj;
      // Two distinct instances are equal only when both have ids and they match; this is what
      // RelationshipSearchCriteriaDTO relies on when comparing types.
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
