package com.ralnoro.dm.mdm.model;

import com.ralnoro.dm.database.Column;
import com.ralnoro.dm.database.Entity;
import com.ralnoro.dm.database.Generated;
import com.ralnoro.dm.database.Id;
import com.ralnoro.dm.database.Table;
import com.ralnoro.dm.database.Temporal;
import com.ralnoro.dm.database.TemporalType;
import com.ralnoro.dm.database.Transient;
import com.ralnoro.dm.mdm.model.impl.RetireableModelObjectImpl;
import com.ralnoro.dm.mdm.tools.AttributeTypeClause;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Entity
@Table( name="MDM_CLUSTER_CONDITIONS" )
public class ClusterCondition
	extends RetireableModelObjectImpl {

	/** sort order attribute */
	private   Integer      sortOrder;
	/** entity type ID attribute */
	private   Integer      entityTypeId;
	/** control if this condition is pending retirment. */
	private Boolean retirementPending = Boolean.FALSE;
	/* member variable for attribute types making up the attribute type clauses */
	private List<AttributeType> attributeTypes = new ArrayList<AttributeType>();
	/* clause separators between the attribute types */
	private List<AttributeTypeClauseSeparator> clauseSeparators = new ArrayList<AttributeTypeClauseSeparator>();
	
	/**
	 * Get the Id for the cluster condition
	 * @return Integer
	 */
	@Override
	@Id
	@Column( name="MDM_CLUSTER_CONDITION_ID" )
	public Integer getId() {
		return super.getId();
	}
	
	/**
	 * Get the sort order for the cluster condition.
	 * @return Integer
	 */
	@Column( name="MDM_SORT_ORDER" )
	public Integer getSortOrder() {
		return sortOrder;
	}

	/**
	 * Set the sort order for the cluster condition
	 * @param value Integer
	 */
	public void setSortOrder(Integer value) {
		sortOrder = value;
	}
	
	/**
	 * Get the id of the associated entity type
	 * @return Integer
	 */
	@Column( name="MDM_ENTITY_TYPE_ID" )
	public Integer getEntityTypeId() {
		return entityTypeId;
	}

	/**
	 * Set the id of the associated entity type
	 * @param value Integer
	 */
	public void setEntityTypeId(Integer value) {
		entityTypeId = value;
	}


	/**
	 * Get the date of creation for the cluster condition
	 * @return Date
	 */
	@Override
	@Generated
	@Column( name="MDM_VALID_FROM_DTTM" )
	@Temporal(TemporalType.TIMESTAMP)
	public Date getValidFrom() {
		return super.getValidFrom();
	}
	
	/**
	 * Get flag for allowing retirement of entity cluster condition
	 * @return Boolean
	 */
	@Transient
	public Boolean getRetirementPending() {
		return this.retirementPending;	
	}
	
	/**
	 * Sets indicator for retirement of entity cluster
	 * @param value Boolean
	 */
	public void setRetirementPending(Boolean value){
		this.retirementPending = value;
	}
	
	/**
	 * Gets list of attribute type clause separators
	 * @return list of attribute type clause separators
	 */
	public List<AttributeTypeClauseSeparator> getClauseSeparators() {
		return clauseSeparators;
	}

	/**
	 * Sets the attribute type clause separators
	 * @param clauseSeparator list of clause separators
	 */
	public void setClauseSeparators(List<AttributeTypeClauseSeparator> clauseSeparator) {
		this.clauseSeparators = clauseSeparator;
	}

	/**
	 *  Add a clause separator
	 * @param clauseSeparator the new separator
	 */
	public void addClauseSeparator(AttributeTypeClauseSeparator clauseSeparator) {
		clauseSeparators.add(clauseSeparator);
	}
	
	/**
	 *  If group has a separator set at the index then true, else false.
	 * @param index the separator index
	 */
	public boolean hasGroupSeparatorAtIndex(int index) {
		for(AttributeTypeClauseSeparator separator : clauseSeparators) {
			if (separator.getIndex() == index) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Gets list of attribute types
	 * @return list of attribute types
	 */
	public List<AttributeType> getAttributeTypes() {
		return attributeTypes;
	}

	/**
	 * Sets the attribute types
	 * @param types list of attribute types
	 */
	public void setAttributeTypes(List<AttributeType> types) {
		this.attributeTypes = types;
	}

	/**
	 * Sets the attribute types
	 * @param attributeTypes list of attribute types
	 */
	public void setAttributeTypeIds(List<AttributeType> attributeTypes) {
		this.attributeTypes = attributeTypes;
	}

	/**
	 *  Add an AttributeType
	 * @param value new attributeType to add to this.attributeTypes
	 */
	public void addAttributeType(AttributeType value) {
		attributeTypes.add(value);
	}
	
	/***
	 * Return list of attribute type clauses
	 * @return List<AttributeTypeClause> list of attribute type clauses
	 */
	public List<AttributeTypeClause> getAttributeTypeClauses() {
		return AttributeTypeClause.createAttributeTypeClauses(this);
	}
	
	/***
	 * Compares the AttributeTypeClauses of this object to the inbound list.
	 * @return boolean 
	 */
	public boolean attributeTypeClausesEquals(List<AttributeTypeClause> inClauses) {
		
		List<AttributeTypeClause> existingAttributeTypeClauses = this.getAttributeTypeClauses();
		
		if (existingAttributeTypeClauses == null && inClauses == null) {
			return true;
		} else if (existingAttributeTypeClauses == null || inClauses == null) {
			return false;
		} else if (existingAttributeTypeClauses.size() != inClauses.size()) {
			return false;
		} else {
			boolean sameClauses = true;
			for (int i = 0; i < existingAttributeTypeClauses.size(); i++) {
				
				if (existingAttributeTypeClauses.get(i) == null && inClauses.get(i) == null) {
					continue;
				} else if (existingAttributeTypeClauses.get(i) == null || inClauses.get(i) == null) {
					return false;
				} else if (!(existingAttributeTypeClauses.get(i).getAttributeTypes().equals(inClauses.get(i).getAttributeTypes()))){
					return false;
				}
			}
			if (sameClauses) {
				return true;
			}else{
				return false;	
			}
		}
	}

	@Override
	public String getLabel() {
		return null;
	}
	
	@Override
	public String toString() {
		return "ClusterConditionImpl [id=" + this.getId() + "]";
	}
	  
    @Override
    public int hashCode() {
    	final int prime = 31;
        int result = 1;
        result = prime * result + ((getId() == null) ? 0 : getId().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ClusterCondition other = (ClusterCondition) obj;
        if ( null == this.getId() || null == other.getId() ) {
            return false;
        }
        else if (!this.getId().equals(other.getId())) {
            return false;
        } 
        return true;
    }
}
