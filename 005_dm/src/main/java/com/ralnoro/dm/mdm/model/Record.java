package com.ralnoro.dm.mdm.model;

import com.ralnoro.dm.mdm.model.instance.AttributeTypeDTO;

import java.io.Externalizable;
import java.io.Serializable;

/**
 * Record stored with entity and cluster ids, typed attributes and workflow state.
 */
public interface Record extends Retireable,Externalizable{

	/**
	 * Deprecated; callers should identify a record by entity or cluster id instead.
	 */
	@Override
	@Deprecated
	public Integer getId();

	public Integer getEntityId();

	public Integer getClusterId();

	/**
	 * Looks up the value held for the given attribute type.
	 */
	public Object getAttribute(AttributeTypeDTO attributeType);

	public void setAttribute(AttributeTypeDTO attributeDTO,Serializable value);

	public Integer getEntityTypeId();

	public String getEntityTypeName();

	public boolean isSurvivor();

	/**
	 * Returns the attribute type specified by name.
	 *
	 * @param name The name of the attribute type.
	 * @return The attribute type specified by name.
	 */
	public AttributeTypeDTO getAttributeByName(String name);

	/**
	 * Returns whether the record is a contributor.
	 *
	 * @return Whether the record is a contributor.
	 */
	public boolean isContributor();

	public String getComment();

	public void setComment(String comment);

	public Integer getWorkflowId();

	public void setWorkflowId(Integer id);

	/**
	 * Single-character reason code for cluster membership.
	 */
	public Character getMemberReason();

	public void setMemberReason(Character reason);
}
