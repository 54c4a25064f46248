/*
 * Holds one audit log record: the entity id, source system name and record id, a label, who made
 * the change, the action taken, a comment and the event time. Each value is a plain field with an
 * annotated getter and a setter, and unlike the other model classes here it keeps the inherited
 * equals and hashCode.
 */
package com.ralnoro.dm.mdm.model;

import com.ralnoro.dm.database.Column;
import com.ralnoro.dm.database.Entity;
import com.ralnoro.dm.database.Table;
import com.ralnoro.dm.model.impl.ModelObjectImpl;

import java.util.Date;

@Entity
@Table(name = "MDM_AUDIT_LOG")
public class AuditEntry extends ModelObjectImpl  {
	private Integer entityId;
	private String sourceName;
	/**
	 * Kept as a String, unlike the Integer entityId.
	 */
	private String sourceId;
	private String label;	
	private String modifiedBy;
	private String userAction;
	private String comment;
	private Date modifiedDate;

	@Column(name="MDM_ENTITY_ID")
	public Integer getEntityId() {
		return entityId;
	}

	public void setEntityId(Integer id) {
		this.entityId = id;
	}

	/**
	 * Exposes the sourceName field under the shorter name source.
	 */
	@Column(name="MDM_SRC_SYS_NAME")
	public String getSource() {
		return sourceName;
	}

	public void setSource(String source) {
		this.sourceName = source;
	}

	@Column(name="MDM_SRS_SYS_REC_ID")
	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String id) {
		this.sourceId = id;
	}

	@Override
	@Column(name="LABEL")
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Column(name="MDM_MODIFIED_BY")
	public String getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(String modifier) {
		this.modifiedBy = modifier;
	}

	@Column(name="USER_ACTION")
	public String getUserAction() {
		return userAction;
	}

	public void setUserAction(String action) {
		this.userAction = action;
	}

	@Column(name="USER_COMMENT")
	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * The event time recorded for the change.
	 */
	@Column(name="EVENT_TIME")
	public Date getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(Date date) {
		this.modifiedDate = date;
	}
}
