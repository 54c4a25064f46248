/*
 * Maps one row of the entity type access table onto the GroupAssociation contract, so code written
 * against that interface can read and write the group, entity type id, context id and active flag
 * without knowing this table or its column names.
 */
package com.ralnoro.dm.mdm.model;

import com.ralnoro.dm.database.Column;
import com.ralnoro.dm.database.Entity;
import com.ralnoro.dm.database.Id;
import com.ralnoro.dm.database.Table;
import com.ralnoro.dm.model.impl.ModelObjectImpl;

/**
 * Grants a group access to an entity type: the associated id is the entity type id.
 * Equal by id (see ModelObjectImpl#equals).
 */
@Entity
@Table(name = "MDM_ENTITY_TYPE_ACCESS")
public class EntityTypeGroup extends ModelObjectImpl implements GroupAssociation {

	private Integer entityTypeId;
	private String group;
	private Integer contextId;
	/**
	 * A new grant starts active ('Y'), and stays so until a caller or a loaded row sets another
	 * value.
	 */
	private Character isActive = 'Y';

	@Override
	@Id
	@Column(name = "MDM_ENTITY_TYPE_GROUP_ID")
	public Integer getId() {
		return super.getId();
	}

	@Override
	@Column(name = "MDM_GROUP")
	public String getGroup() {
		return group;
	}

	@Override
	public void setGroup(String group) {
		this.group = group;
	}

	@Override
	@Column(name = "MDM_ENTITY_TYPE_ID")
	public Integer getAssociatedId() {
		return entityTypeId;
	}

	@Override
	public void setAssociatedId(Integer associatedId) {
		this.entityTypeId = associatedId;
	}

	@Override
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

	@Override
	public String getLabel() {
		// The row has no name column, so the label is the toString text, e.g. "EntityTypeGroup
		// [id=7]" for id 7.
		return toString();
	}

	@Override
	public String toString() {
		return "EntityTypeGroup [id=" + getId() + "]";
	}
}
