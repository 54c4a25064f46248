/*
 * Holds three AttributeType references in one row of the remediation table, keyed by the owning
 * entity type's id, which EntityType reaches through its remediation-attributes getter and setter.
 */
package com.ralnoro.dm.mdm.model;

import com.ralnoro.dm.database.Column;
import com.ralnoro.dm.database.Entity;
import com.ralnoro.dm.database.Table;
import com.ralnoro.dm.model.impl.ModelObjectImpl;

@Entity
@Table(name = "MDM_REMEDIATION_ATTRS")
public class EntityTypeRemediationAttributes extends ModelObjectImpl {

	private AttributeType attr1;
	private AttributeType attr2;
	private AttributeType attr3;

	public EntityTypeRemediationAttributes() {
	}

	@Override
	public String getLabel() {
		// The label is always empty, whatever the attribute values.
		return "";
	}

	@Override
	@Column(name = "MDM_ENTITY_TYPE_ID")
	public Integer getId() {
		return super.getId();
	}

	@Column(name = "MDM_ATTR1")
	public AttributeType getAttr1() {
		return attr1;
	}

	public void setAttr1(AttributeType attr1) {
		this.attr1 = attr1;
	}

	@Column(name = "MDM_ATTR2")
	public AttributeType getAttr2() {
		return attr2;
	}

	public void setAttr2(AttributeType attr2) {
		this.attr2 = attr2;
	}

	@Column(name = "MDM_ATTR3")
	public AttributeType getAttr3() {
		return attr3;
	}

	public void setAttr3(AttributeType attr3) {
		this.attr3 = attr3;
	}

	@Override
	public String toString() {
		return "EntityTypeRemediationTool [" + "id=" + getId() + "]";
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
		EntityTypeRemediationAttributes other = (EntityTypeRemediationAttributes) obj;
		// An instance with a null id equals only itself, so unsaved objects never match each
		// other. They all hash to 31, which is still consistent with equals.
		if (null != getId() && null != other.getId()) {
			if (!getId().equals(other.getId()))
				return false;
		} else {
			return false;
		}
		return true;
	}
}
