/*
 * Describes an attribute that belongs to a relationship type, mapped to a table through the column
 * annotations on its getters. It carries the owning relationship type id, a profile object that
 * exposes only its id as a column, and separate form and preview display orders. Both display
 * orders default to zero. Equality and hashing go by the database id alone.
 */
package com.ralnoro.dm.mdm.model;

import com.ralnoro.dm.database.Column;
import com.ralnoro.dm.database.Entity;
import com.ralnoro.dm.database.Table;

/**
 * Relationship Attribute Types (MDM_REL_ATTRS)
 */
@Entity
@Table(name = "MDM_REL_ATTRS")
public class RelAttributeType extends AbstractAttributeType {

	private Integer relTypeId;
	/**
	 * The profile starts non-null so getProfileId works on a new instance; setProfile may still
	 * set it to null, and then getProfileId returns null.
	 */
	private RelProfile profile = new RelProfile();
	private Integer formDisplayOrder = 0;
	private Integer previewDisplayOrder = 0;

	@Column(name = "MDM_REL_TYPE_ID")
	public Integer getRelTypeId() {
		return this.relTypeId;
	}

	public void setRelTypeId(Integer relTypeId) {
		this.relTypeId = relTypeId;
	}

	@Column(name = "MDM_ATTR_PROFILE_ID")
	public Integer getProfileId() {
		return (profile != null ? this.profile.getId() : null);
	}

	/**
	 * Creates a profile first when setProfile left it null, then returns the same id it was given.
	 */
	public Integer setProfileId(Integer profileId) {
		if (null == profile) {
			profile = new RelProfile();
		}
		this.profile.setId(profileId);
		return profileId;
	}

	public RelProfile getProfile() {
		return profile;
	}

	public void setProfile(RelProfile profile) {
		this.profile = profile;
	}

	@Column(name = "MDM_FORM_DISPLAY_ORDER")
	public Integer getFormDisplayOrder() {
		return formDisplayOrder;
	}

	public void setFormDisplayOrder(Integer formDisplayOrder) {
		this.formDisplayOrder = formDisplayOrder;
	}

	@Column(name = "MDM_PREVIEW_DISPLAY_ORDER")
	public Integer getPreviewDisplayOrder() {
		return previewDisplayOrder;
	}

	public void setPreviewDisplayOrder(Integer previewDisplayOrder) {
		this.previewDisplayOrder = previewDisplayOrder;
	}

	@Override
	public String toString() {
		return "RelAttributeType [" + getName() + " id=" + getId() + "]";
	}

	/**
	 * Picks the stored order that matches the requested kind; any other value, including null,
	 * gives null.
	 */
	public Integer getDisplayOrderFor(AttributePresentation.DisplayOrder order) {
		if (AttributePresentation.DisplayOrder.FORM == order) {
			return this.formDisplayOrder;
		} else if (AttributePresentation.DisplayOrder.PREVIEW == order) {
			return this.previewDisplayOrder;
		}
		return null;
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
		RelAttributeType other = (RelAttributeType) obj;
		// Instances without an id are never equal to anything but themselves, so two unsaved
		// attributes with identical fields stay distinct.
		if (null == this.getId() || null == other.getId()) {
			return false;
		}
		if (!this.getId().equals(other.getId()))
			return false;
		return true;
	}
}
