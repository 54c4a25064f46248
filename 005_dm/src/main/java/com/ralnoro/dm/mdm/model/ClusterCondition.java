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

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Entity
@Table(name="MDM_CLUSTER_CONDITIONS")
public class ClusterCondition extends RetireableModelObjectImpl {

	private Integer sortOrder;
	private Integer entityTypeId;
	private Boolean retirementPending = false;
	private List<AttributeType> attributeTypes = new ArrayList<AttributeType>();

	@Override
	@Id
	@Column(name = "MDM_CLUSTER_CONDITION_ID")
	public Integer getId() {
		return super.getId();
	}

	@Column(name="MDM_SORT_ORDER")
	public Integer getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(Integer sortOrder) {
		this.sortOrder = sortOrder;
	}

	@Column(name = "MDM_ENTITY_TYPE_ID")
	public Integer getEntityTypeId() {
		return entityTypeId;
	}
	
	public void setEntityTypeId(Integer entityTypeId) {
		this.entityTypeId = entityTypeId;
	}
	
	@Generated
	@Column(name = "MDM_VALID_FROM_DTTM")
	@Temporal(TemporalType.TIMESTAMP)
	@Override
	public Date getValidFrom() {
		return super.getValidFrom();
	}
	
	@Transient
	public Boolean getRetirementPending() {
		return retirementPending;
	}

	public void setRetirementPending(Boolean value) {
		retirementPending = value;	
	}
	
	public List<AttributeType> getAttributeTypes() {
		return this.attributeTypes;
	}
	public void setAttributeTypes(List<AttributeType> types) {
		this.attributeTypes = types;
	}
	
	public void setAttributeTypeIds(List<AttributeType> attributeTypes) {
		this.attributeTypes = attributeTypes;
	}
	public void addAttributeType(AttributeType attributeType) {
		attributeTypes.add(attributeType);
	}


	@Override
	public String getLabel() {
		return null;
	}
	@Override
	public String toString() {
		return "ClusterConditionImpl [id=" + getId() + "]";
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
		if (null != getId() && null != other.getId()) {
			if (!getId().equals(other.getId()))
				return false;
		} else
			return false;
		return true;
	}


}
