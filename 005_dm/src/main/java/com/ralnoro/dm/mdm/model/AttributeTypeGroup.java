/*
 * Records that a named group is linked to one attribute within an entity type, fulfilling the
 * GroupAssociation contract: the attribute id is exposed as the associated id and the entity type
 * id as the context id. The active flag starts as 'Y'. Equality and hashing use only the id, as in
 * AttributeType.
 */
package com.ralnoro.dm.mdm.model;

import com.ralnoro.dm.database.Column;
import com.ralnoro.dm.database.Entity;
import com.ralnoro.dm.database.Id;
import com.ralnoro.dm.database.Table;
import com.ralnoro.dm.model.impl.ModelObjectImpl;

/**
 * This bean associates a group with an MDM attribute
 * 
 */
@Entity
@Table(name = "MDM_ATTR_ACCESS")
public class AttributeTypeGroup extends ModelObjectImpl implements GroupAssociation {

	/**
	 * Read and written only through getAssociatedId and setAssociatedId.
	 */
	private Integer attributeTypeId;
	private String group;
	private Integer contextId;
	private Character isActive = 'Y';

	@Override
	@Id()
	@Column(name = "MDM_ATTR_GROUP_ID")
	public Integer getId() {
		return super.getId();
	}

	@Override
	@Column(name = "MDM_GROUP")
	public String getGroup() {
		return this.group;
	}

	@Override
	public void setGroup(String group) {
		this.group = group;
	}

	@Override
	@Column(name = "MDM_ATTR_ID")
	public Integer getAssociatedId() {
		return attributeTypeId;
	}

	@Override
	public void setAssociatedId(Integer associatedId) {
		this.attributeTypeId = associatedId;
	}

	@Override
	@Column(name = "MDM_ENTITY_TYPE_ID")
	public Integer getContextId() {
		return contextId;
	}

	@Override
	public void setContextId(Integer contextId) {
		this.contextId = contextId;
	}

	@Override
	@Column(name = "MDM_ACTIVE")
	public Character getIsActive() {
		return isActive;
	}

	@Override
	public void setIsActive(Character isActive) {
		this.isActive = isActive;
	}

	/**
	 * No separate label is stored; an instance with id 7 reads "AttributeTypeGroup [id=7]".
	 */
	@Override
	public String getLabel() {
		return toString();
	}

	@Override
	public String toString() {
		return "AttributeTypeGroup [id=" + getId() + "]";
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
		
		AttributeTypeGroup other = (AttributeTypeGroup) obj;
		if (null != getId() && null != other.getId()) {
			if (!getId().equals(other.getId()))
				return false;
		} else
			return false;
		return true;
	}

}
