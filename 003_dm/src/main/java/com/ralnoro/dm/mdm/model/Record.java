package com.ralnoro.dm.mdm.model;

import com.ralnoro.dm.mdm.model.instance.AttributeTypeDTO;

import java.io.Externalizable;
import java.io.Serializable;

/**
 * A single source record as seen by the caller, tied to an entity, a cluster, a source system and
 * an entity type.
 */
public interface Record extends Retireable, Externalizable {

	@Override
	@Deprecated
	public abstract Integer getId();

	/**
	 * Returns the unique identifier of upstream business entity.
	 * 
	 * @return entity Id
	 */
	public abstract Integer getEntityId();

	/**
	 * Returns the unique identifier of the cluster that this record contributes to.
	 * 
	 * @return Cluster Id
	 */
	public abstract Integer getClusterId();

	/**
	 * Returns the identifier of the source system from which this record originates.
	 * 
	 * @return Source Sys Id
	 */
	public abstract Integer getSrcSysId();

	/**
	 * Returns the value of the given attribute of this entity.
	 * 
	 * @return attribute value for this entity
	 */
	public abstract Object getAttribute(AttributeTypeDTO attr);

	/**
	 * The value must be Serializable so that the record can still be written out through
	 * Externalizable.
	 */
	public abstract void setAttribute(AttributeTypeDTO attributeType, Serializable value);

	/**
	 * Returns the id of entity type, such as Customer, Product.
	 * 
	 * @return Id of Entity Type
	 */
	public abstract Integer getEntityTypeId();

	/**
	 * Returns the name of the entity type for this record.
	 */
	public abstract String getEntityTypeName();

	/**
	 * Returns an indicator as to whether or not this record has survived the match treatment to ultimately contribute to the property of the cluster overall.
	 * 
	 * @return true if this instance represents the surviving record within a cluster
	 */
	public abstract boolean isSurvivor();

	/**
	 * Convenience method for getting attribute types from a record.
	 */
	public AttributeTypeDTO getAttributeByName(String name);

	/**
	 * Returns a boolean value indicating whether or not this is a Contributor.
	 */
	public abstract boolean isContributor();

	/**
	 * Returns the comment for the record.
	 */
	public abstract String getComment();

	public abstract void setComment(String comment);

	/**
	 * Workflow, relationship and member reason are properties that callers both read and set on
	 * the record.
	 */
	public abstract Integer getWorkflowId();

	public abstract void setWorkflowId(Integer workflowId);

	public abstract Integer getRelationshipId();

	public abstract void setRelationshipId(Integer relationshipId);

	/**
	 * Returns the reason associated with the current member of the cluster.
	 * 
	 * @return A code identifying the reason that the record is a member of the cluster it is a member of.
	 */
	public abstract Character getMemberReason();

	/**
	 * Sets the code that getMemberReason returns for this record's membership in its cluster.
	 */
	public abstract void setMemberReason(Character memberReason);

}
