package com.ralnoro.dm.mdm.model;

import com.ralnoro.dm.database.Column;
import com.ralnoro.dm.database.Entity;
import com.ralnoro.dm.database.Generated;
import com.ralnoro.dm.database.I18N;
import com.ralnoro.dm.database.Id;
import com.ralnoro.dm.database.Table;
import com.ralnoro.dm.database.Temporal;
import com.ralnoro.dm.database.TemporalType;
import com.ralnoro.dm.model.util.StringUtils;

import java.util.Date;

/**
 * Represents a DI job that is related to a specific entity type.
 * 
 */
@Entity
@Table(name = "MDM_ENTITY_TYPE_TOOLS")
public class EntityTypeTool extends Tool {

	private Integer entityTypeId;

	@Override
	@Id
	@Column(name = "TOOL_ID")
	public Integer getId() {
		return super.getId();
	}

	@Override
	@I18N(length = 50)
	@Column(name = "TOOL_LABEL")
	public String getLabel() {

		return StringUtils.isBlank(label) ? jobName : label;
	}

	@Override
	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	@I18N(length = 100)
	@Column(name = "TOOL_DESC")
	public String getDescription() {
		return null == description ? "" : description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Column(name = "MDM_ENTITY_TYPE_ID")
	public Integer getEntityTypeId() {
		return entityTypeId;
	}

	public void setEntityTypeId(Integer entityTypeId) {
		this.entityTypeId = entityTypeId;
	}

	@Override
	@Column(name = "TOOL")
	public String getJobName() {
		return jobName;
	}

	@Override
	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	@Override
	@Column(name = "TOOL_SORT_ORDER")
	public Integer getSortOrder() {
		return sortOrder;
	}

	@Override
	public void setSortOrder(Integer sortOrder) {
		this.sortOrder = sortOrder;
	}

	@Override
	@Column(name = "TOOLTYPE")
	public Character getType() {
		return type;
	}

	@Override
	public void setType(Character type) {
		this.type = type;
	}

	@Override
	@Column(name = "CARDINALITY")
	public Character getCardinality() {
		return cardinality;
	}

	@Override
	public void setCardinality(Character cardinality) {
		this.cardinality = cardinality;
	}

	@Override
	@Column(name = "RESULTTYPE")
	public Character getResultType() {
		return resultType;
	}

	@Override
	public void setResultType(Character resultType) {
		this.resultType = resultType;
	}

	@Override
	@Column(name = "CONTACT")
	public String getContact() {
		return contact;
	}

	@Override
	public void setContact(String contact) {
		this.contact = contact;
	}

	@Override
	@Generated
	@Column(name = "MDM_VALID_FROM_DTTM")
	@Temporal(TemporalType.TIMESTAMP)
	public Date getValidFrom() {
		return super.getValidFrom();
	}

	@Override
	public String toString() {
		return "EntityTypeTool [id=" + getId() + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getId() == null) ? 0 : getId().hashCode());
		return result;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		EntityTypeTool other = (EntityTypeTool) obj;
		if (null == this.getId() || null == other.getId()) {
			return false;
		}
		if (!this.getId().equals(other.getId()))
			return false;
		return true;
	}
}
