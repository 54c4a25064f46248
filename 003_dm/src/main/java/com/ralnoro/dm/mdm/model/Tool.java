package com.ralnoro.dm.mdm.model;

import com.ralnoro.dm.database.Transient;
import com.ralnoro.dm.mdm.model.impl.RetireableModelObjectImpl;

/**
 * Base of the DI jobs (tools) that the MDM client can run: entity type tools and source system
 * tools. The subclasses map the fields to their own tables.
 */
public abstract class Tool extends RetireableModelObjectImpl {

	/**
	 * Protected so that each subclass can map these fields to its own table.
	 */
	protected String label;

	protected String jobName;

	protected String description;

	protected String contact;

	/**
	 * Integer, so a tool without a set order reads as null.
	 */
	protected Integer sortOrder;

	/** 'D' data service, 'B' batch (architect) job, 'P' process service. */
	protected Character type;

	/** Default tool code of a source tool ('A', 'E' or 'S'). */
	protected Character code;

	protected Character resultType;

	protected Character cardinality;

	private Integer entityTypeId;

	/**
	 * Starts false, so only tools marked explicitly are retired.
	 */
	private Boolean retirementPending = Boolean.FALSE;

	@Override
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public Integer getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(Integer sortOrder) {
		this.sortOrder = sortOrder;
	}

	/**
	 * A Character here, while DMSJob holds the same letters as a String. Compare via charAt(0),
	 * not equals.
	 */
	public Character getType() {
		return type;
	}

	public void setType(Character type) {
		this.type = type;
	}

	public Character getResultType() {
		return resultType;
	}

	public void setResultType(Character resultType) {
		this.resultType = resultType;
	}

	public Character getCardinality() {
		return cardinality;
	}

	public void setCardinality(Character cardinality) {
		this.cardinality = cardinality;
	}

	/**
	 * @return the entity type the tool belongs to; null for a tool that is not tied to one
	 */
	public Integer getEntityTypeId() {
		return entityTypeId;
	}

	public void setEntityTypeId(Integer entityTypeId) {
		this.entityTypeId = entityTypeId;
	}

	/**
	 * @return whether the tool is to be retired on the next save (not persisted)
	 */
	@Transient
	public Boolean getRetirementPending() {
		return retirementPending;
	}

	/**
	 * Not persisted. The value holds only until the tool is saved or discarded.
	 */
	public void setRetirementPending(Boolean value) {
		this.retirementPending = value;
	}
}
