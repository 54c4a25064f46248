package com.ralnoro.dm.mdm.model;

import com.ralnoro.dm.database.Entity;
import com.ralnoro.dm.database.Table;

/**
 * A named group of relationship type attributes, shown together on the generated forms. It has the
 * columns of {@link Profile}, in its own table.
 */
@Entity
@Table(name = "MDM_REL_ATTR_PROFILES")
public class RelProfile extends Profile {

	public RelProfile() {
	}

	/**
	 * Because Profile.equals compares classes, a RelProfile is equal only to another RelProfile.
	 */
	public RelProfile(Integer id, String label) {
		super(id, label);
	}
}
