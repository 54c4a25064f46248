/*
 * Maps one row of the source system tool access table onto the GroupAssociation contract: the tool
 * id is the associated id and the source system id is the context, so one grant lets a group run
 * one tool within one source system.
 */
package com.ralnoro.dm.mdm.model;

import com.ralnoro.dm.database.Column;
import com.ralnoro.dm.database.Entity;
import com.ralnoro.dm.database.Id;
import com.ralnoro.dm.database.Table;
import com.ralnoro.dm.model.impl.ModelObjectImpl;

/**
 * Grants a group access to a source system tool: the associated id is the tool id, the context
 * id the source system id.
 * Equal by id (see ModelObjectImpl#equals).
 */
@Entity
@Table(name = "MDM_SRC_SYS_TOOL_ACCESS")
public class SourceToolGroup extends ModelObjectImpl implements GroupAssociation {

	private Integer sourceToolId;
	private String group;
	private Integer contextId;
	/**
	 * A new grant starts active ('Y'), and stays so until a caller or a loaded row sets another
	 * value.
	 */
	private Character isActive = 'Y';

	@Override
	@Id
	@Column(name = "SRC_SYS_TOOL_GROUP_ID")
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
	@Column(name = "SRC_SYS_TOOL_ID")
	public Integer getAssociatedId() {
		return sourceToolId;
	}

	@Override
	public void setAssociatedId(Integer associatedId) {
		this.sourceToolId = associatedId;
	}

	@Override
	@Column(name = "MDM_SRC_SYS_ID")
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
		// The row has no name column, so the label is the toString text, e.g. "SourceToolGroup
		// [id=12]" for id 12.
		return toString();
	}

	@Override
	public String toString() {
		return "SourceToolGroup [id=" + getId() + "]";
	}
}
