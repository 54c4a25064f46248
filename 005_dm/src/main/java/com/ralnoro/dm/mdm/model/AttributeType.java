/*
 * Holds the metadata for one attribute: its name, owning entity type id, profile, data type id and
 * length, label, description, constraint, flags and display orders, with column annotations on the
 * getters. An attribute can sit under a parent, given either as an object through setParent or as
 * an id only through setParentId, and isFluxAttribute is true when either is set. When the parent
 * object is present, getValidTo limits the attribute's retirement date to its parent's. Equality
 * and hashing use only the id, so two instances without ids are equal only when they are the same
 * reference.
 */
package com.ralnoro.dm.mdm.model;

import com.ralnoro.dm.database.CascadeType;
import com.ralnoro.dm.database.Column;
import com.ralnoro.dm.database.Entity;
import com.ralnoro.dm.database.I18N;
import com.ralnoro.dm.database.Id;
import com.ralnoro.dm.database.JoinColumn;
import com.ralnoro.dm.database.ManyToOne;
import com.ralnoro.dm.database.Table;
import com.ralnoro.dm.database.Temporal;
import com.ralnoro.dm.database.TemporalType;
import com.ralnoro.dm.database.Transient;
import com.ralnoro.dm.mdm.model.impl.MetaModelObjectImpl;
import com.ralnoro.dm.model.util.ObjectUtils;
import com.ralnoro.dm.model.util.StringUtils;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * This bean indicates what metadata is associated with an MDM attribute
 * 
 */
@Entity
@Table(name = "MDM_ATTRS")
public class AttributeType extends MetaModelObjectImpl {

	/**
	 * Column-name strings; MDM_ENTITY_TYPE_ID and MDM_VALID_TO_DTTM match the names annotated on
	 * getEntityTypeId and getValidTo below.
	 */
	public static final String MDM_ENTITY_TYPE_ID = "MDM_ENTITY_TYPE_ID";
	public static final String MDM_ENTITY_ID = "MDM_ENTITY_ID";
	public static final String MDM_CLUSTER_ID = "MDM_ENTITY_CLUSTER_ID";
	public static final String MDM_SRC_SYS_ID = "MDM_SRC_SYS_ID";
	public static final String MDM_SRC_SYS_REC_ID = "MDM_SRC_SYS_REC_ID";
	public static final String MDM_LANGUAGE_ID = "MDM_LANGUAGE_ID";
	public static final String MDM_VALID_TO_DTTM = "MDM_VALID_TO_DTTM";
	public static final String MDM_VALID_FROM_DTTM = "MDM_VALID_FROM_DTTM";
	
	/**
	 * Default name, which getLabel also returns while no label is set.
	 */
	private String name = "ATTRIBUTE";
	private Integer entityTypeId;
	/**
	 * Starts with an empty Profile so getProfileId and setProfileId work before setProfile is
	 * called; setProfile(null) makes getProfileId return null until setProfileId creates a new
	 * one.
	 */
	private Profile profile = new Profile();
	private Integer dataTypeId;
	private Integer length;
	private String label;
	private String description;
	private String constraint;
	/**
	 * Character flags default to 'N', as do readonly and encryptFlag below.
	 */
	private Character required = 'N';
	/**
	 * Display orders default to 0; their getters carry no column annotation.
	 */
	private Integer searchDisplayOrder = 0;
	private Integer tableDisplayOrder = 0;
	private Integer clusterDisplayOrder = 0;
	private Integer formDisplayOrder = 0;
	private Integer previewDisplayOrder = 0; 
	private Character readonly = 'N';
	/**
	 * Parent object and parent id are kept separately; setParent fills parentId from the parent,
	 * but setParentId never sets parentAttr.
	 */
	private AttributeType parentAttr;
	/**
	 * Membership follows equals, which is false for two id-less instances, so distinct unsaved
	 * children are all kept.
	 */
	private Set<AttributeType> children = new HashSet<AttributeType>();
	private Integer parentId;
	private Character encryptFlag = 'N';
	private Boolean retirementPending = false;

	@Override
	@Id()
	@Column(name = "MDM_ATTR_ID")
	public Integer getId() {
		return super.getId();
	}

	@Column(name = "MDM_ATTR_NAME")
	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "MDM_ENTITY_TYPE_ID")
	public Integer getEntityTypeId() {
		return entityTypeId;
	}

	public void setEntityTypeId(Integer entityTypeId) {
		this.entityTypeId = entityTypeId;
	}

	@Column(name = "MDM_ATTR_PROFILE_ID")
	public Integer getProfileId() {
		return profile != null ? profile.getId() : null;
	}

	/**
	 * Changes the id on the Profile object already held, so any other holder of that same object
	 * sees the new id; returns the id it was given.
	 */
	public Integer setProfileId(Integer profileId) {
		if(null == profile)
			profile = new Profile();
		
		profile.setId(profileId);
		return profileId;
	}
	
	public Profile getProfile() {
		return profile;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}

	@ManyToOne(cascade={CascadeType.ALL})
	@JoinColumn(name = "MDM_ATTR_DATATYPE_ID")
	@Column(name = "MDM_ATTR_DATATYPE_ID")
	public Integer getDataTypeId() {
		return dataTypeId;
	}

	public void setDataTypeId(Integer dataTypeId) {
		this.dataTypeId = dataTypeId;
	}

	@Column(name = "MDM_ATTR_LENGTH")
	public Integer getDataTypeLength() {
		return length;
	}

	public void setDataTypeLength(Integer length) {
		this.length = length;
	}

	/**
	 * The stored label is not always what comes back: with label null and name "ATTRIBUTE" the
	 * result is "ATTRIBUTE".
	 */
	@Override
	@I18N(length = 100)
	@Column(name = "MDM_DEF_ATTR_LABEL")
	public String getLabel() {
		// fall back to the name when no label is set
		return StringUtils.isBlank(label)? name: label;
	}

	@Override
	public void setLabel(String label) {
		this.label = label;
	}
	
	@I18N(length = 100)
	@Column(name = "MDM_ATTR_DESC")
	public String getDescription() {
		// Never returns null; an unset description reads as "".
		return null == description ? "" : description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Column(name = "MDM_ATTR_CONSTRAINT")
	public String getConstraint() {
		return this.constraint;
	}

	public void setConstraint(String constraint) {
		this.constraint = constraint;
	}

	@Column(name = "MDM_REQUIRED")
	public Character getRequiredFlag() {
		return required;
	}

	public void setRequiredFlag(Character required) {
		this.required = required;
	}
	
	public Integer getSearchDisplayOrder() {
		return searchDisplayOrder;
	}

	public void setSearchDisplayOrder(Integer searchDisplayOrder) {
		this.searchDisplayOrder = searchDisplayOrder;
	}

	public Integer getTableDisplayOrder() {
		return tableDisplayOrder;
	}

	public void setTableDisplayOrder(Integer tableDisplayOrder) {
		this.tableDisplayOrder = tableDisplayOrder;
	}

	public Integer getClusterDisplayOrder() {
		return clusterDisplayOrder;
	}

	public void setClusterDisplayOrder(Integer clusterDisplayOrder) {
		this.clusterDisplayOrder = clusterDisplayOrder;
	}

	public Integer getFormDisplayOrder() {
		return formDisplayOrder;
	}

	public void setFormDisplayOrder(Integer formDisplayOrder) {
		this.formDisplayOrder = formDisplayOrder;
	}

	public Integer getPreviewDisplayOrder() {
		return previewDisplayOrder;
	}

	public void setPreviewDisplayOrder(Integer previewDisplayOrder) {
		this.previewDisplayOrder = previewDisplayOrder;
	}

	@Column(name = "MDM_READONLY_FLAG")
	public Character getReadOnlyFlag() {
		return readonly;
	}

	public void setReadOnlyFlag(Character readonly) {
		this.readonly = readonly;
	}

	@Column(name = "MDM_PARENT_ATTR_ID")
	public Integer getParentId() {
		return parentId;
	}

	public Integer setParentId(Integer parentId) {
		this.parentId = parentId;
		return parentId;
	}

	@Transient
	public AttributeType getParent() {
		return this.parentAttr;
	}

	/**
	 * A null argument clears parentAttr but leaves parentId unchanged, so isFluxAttribute can
	 * still be true; a parent without an id sets parentId to null.
	 */
	public void setParent(AttributeType attr) {
		this.parentAttr = attr;
		if(null != this.parentAttr)
			setParentId(attr.getId());
	}
	
	@Transient
	public Set<AttributeType> getChildren() {
		return this.children;
	}

	public void setChildren(Set<AttributeType> children) {
		this.children = children;
	}
		
	public boolean isFluxAttribute() {
		return parentAttr != null || parentId != null;
	}

	@Column(name = "MDM_ENCRYPT_FLAG")
	public Character getEncryptFlag() {
		return encryptFlag;
	}

	public void setEncryptFlag(Character encryptFlag) {
		this.encryptFlag = encryptFlag;
	}

	@Override
	@Column(name = "MDM_VALID_TO_DTTM")
	@Temporal(TemporalType.TIMESTAMP)
	public Date getValidTo() {
		Date retireDate = super.getValidTo();
		
		// Only a parent object can limit the date; an attribute known by parent id alone keeps its
		// own retirement date.
		if(! isFluxAttribute() || null == this.parentAttr)
			return retireDate;
		
		/* If this is a child then the retirement date cannot be 
		 * *after* the effective retirement date of the parent 
		 */
		Date parentDate = this.parentAttr.getValidTo();
		// A parent with no retirement date sets no limit.
		if(null == parentDate)
			return retireDate;
		
		// A child with no date of its own inherits the parent's.
		if(null == retireDate)
			return parentDate;
		
		// The earlier date wins: parent 2030 and child 2035 give 2030, since compareTo is positive
		// only when the parent's date is later. The parent's getValidTo is limited by its own
		// parent in turn, so the result is the earliest date up the chain.
		return ObjectUtils.compareTo(parentDate, retireDate ) > 0? retireDate: parentDate;		
	}

	@Override
	public void setValidTo(Date date) {
		super.setValidTo(date);
	}

	@Transient
	public Boolean getRetirementPending() {
		return retirementPending;
	}

	public void setRetirementPending(Boolean value) {
		retirementPending = value;		
	}
	
	@Override
	public String toString() {
		return "AttributeType [" + name + " id=" + getId() + "]";
	}

	/**
	 * Hash from the id alone: id 5 gives 31 + 5 = 36, and a null id gives 31.
	 */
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
		
		AttributeType other = (AttributeType) obj;
		if (null != getId() && null != other.getId()) {
			if (!getId().equals(other.getId()))
				return false;
		} else
			return false;
		return true;
	}
			
}
