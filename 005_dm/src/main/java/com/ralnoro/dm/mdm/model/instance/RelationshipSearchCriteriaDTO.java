package com.ralnoro.dm.mdm.model.instance;

import com.ralnoro.dm.mdm.model.RelationshipSearchCriteria;
import com.ralnoro.dm.mdm.model.impl.PagingCriteriaImpl;
import com.ralnoro.dm.model.util.ObjectUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The RelationshipSearchCriteria implementation which holds search criteria for relationship
 * queries.
 * 
 */
public class RelationshipSearchCriteriaDTO extends PagingCriteriaImpl implements
        RelationshipSearchCriteria
{
   /**
    * The cluster id.
    */
   private Integer clusterId;

   /*
    * (non-Javadoc)
    * 
    * @see com.ralnoro.dm.mdm.model.RelationshipSearchCriteria#getClusterId()
    */
   public Integer getClusterId()
   {
      return clusterId;
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.ralnoro.dm.mdm.model.RelationshipSearchCriteria#setClusterId (java.lang.Integer)
    */
   public void setClusterId(Integer id)
   {
      this.clusterId = id;
   }

   /**
    * The relationship type to find.
    */
   private RelationshipTypeDTO type;

   /*
    * (non-Javadoc)
    * 
    * @see com.ralnoro.dm.mdm.model.RelationshipSearchCriteria#getType()
    */
   public RelationshipTypeDTO getType()
   {
      return type;
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.ralnoro.dm.mdm.model.RelationshipSearchCriteria#setType
    * (com.ralnoro.dm.mdm.model.instance.RelationshipTypeDTO)
    */
   public void setType(RelationshipTypeDTO type)
   {
      this.type = type;
   }

   /**
    * Whether the cluster id is referenced as a source or target.
    */
   private boolean source;

   /*
    * (non-Javadoc)
    * 
    * @see com.ralnoro.dm.mdm.model.RelationshipSearchCriteria#isSource()
    */
   public boolean isSource()
   {
      return source;
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.ralnoro.dm.mdm.model.RelationshipSearchCriteria#setSource(boolean)
    */
   public void setSource(boolean source)
   {
      this.source = source;
   }

   /**
    * Any additional query criteria.
    */
   private Map<String, Object> queryAttributes = new HashMap<String, Object>();

   /*
    * (non-Javadoc)
    * 
    * @see com.ralnoro.dm.mdm.model.RelationshipSearchCriteria#getQueryAttributes( )
    */
   public Map<String, Object> getQueryAttributes()
   {
      // Callers get a read-only view of the map; changes go through the setter.
      return Collections.unmodifiableMap(queryAttributes);
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.ralnoro.dm.mdm.model.RelationshipSearchCriteria
    * #setQueryAttributes(java.util.Map)
    */
   public void setQueryAttributes(Map<String, Object> queryAttributes)
   {
      // Cleared and refilled, so views from getQueryAttributes stay current; a null argument
      // throws after clearing.
      this.queryAttributes.clear();
      this.queryAttributes.putAll(queryAttributes);
   }

   /*
    * (non-Javadoc)
    * 
    * @see java.lang.Object#equals(java.lang.Object)
    */
   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (!(obj instanceof RelationshipSearchCriteria))
         return false;
      RelationshipSearchCriteria peer = (RelationshipSearchCriteria) obj;
      // A null cluster id is never equal to anything, not even an identical criteria object, apart
      // from the same instance.
      return (clusterId != null && clusterId.equals(peer.getClusterId()))
              && ObjectUtils.equals(type, peer.getType()) && (source == peer.isSource())
              && queryAttributes.equals(peer.getQueryAttributes());
   }

   /*
    * (non-Javadoc)
    * 
    * @see java.lang.Object#hashCode()
    */
   @Override
   public int hashCode()
   {
      // The hash covers the same fields as equals, with a null cluster id starting from 1 instead
      // of 0.
      int result = clusterId == null ? 1 : clusterId.intValue();
      // Unboxes the type id, so a type without an id throws here.
      result = 31 * result + (type == null ? 0 : type.getId());
      result = 31 * result + (queryAttributes == null ? 0 : queryAttributes.hashCode());
      // Negate for target criteria so source and target criteria hash differently.
      return isSource() ? result : -result;
   }
}
