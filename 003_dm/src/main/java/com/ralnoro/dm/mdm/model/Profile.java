/*
 * Holds an attribute profile's id and translatable label in its own table; equals and hashCode
 * both use the id and the label together, so objects that compare equal also hash alike.
 */
package com.ralnoro.dm.mdm.model;

import com.ralnoro.dm.database.Column;
import com.ralnoro.dm.database.Entity;
import com.ralnoro.dm.database.I18N;
import com.ralnoro.dm.database.Id;
import com.ralnoro.dm.database.Table;
import com.ralnoro.dm.model.impl.ModelObjectImpl;
import com.ralnoro.dm.model.util.ObjectUtils;

/**
 * A named group of entity type attributes, shown together on the generated forms.
 */
@Entity
@Table(name = "MDM_ATTR_PROFILES")
public class Profile extends ModelObjectImpl {

	private String label;

	public Profile() {
	}

	public Profile(Integer id, String label) {
		setId(id);
		this.label = label;
	}

	@Override
	@Id
	@Column(name = "MDM_ATTR_PROFILE_ID")
	public Integer getId() {
		return super.getId();
	}

	@Override
	@I18N(length = 50)
	@Column(name = "MDM_ATTR_PROFILE_LABEL")
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [id=" + getId() + ", label=" + label + "]";
	}

	@Override
	public int hashCode() {
		// Worked example: id 3 with a null label hashes to 31 * 3 + 0 = 93; a null id contributes
		// 0, leaving only the label's hash.
		return 31 * (null == getId() ? 0 : getId().hashCode()) + (null == label ? 0 : label.hashCode());
	}

	/**
	 * Two profiles are equal when they have the same id and the same label.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Comparing exact classes rather than using instanceof means a Profile never equals a
		// RelProfile with the same id and label, which keeps equals symmetric across the subclass.
		if (obj == null || getClass() != obj.getClass())
			return false;
		Profile other = (Profile) obj;
		return ObjectUtils.equals(getId(), other.getId()) && ObjectUtils.equals(label, other.label);
	}
}
