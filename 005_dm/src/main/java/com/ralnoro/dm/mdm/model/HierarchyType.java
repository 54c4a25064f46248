package com.ralnoro.dm.mdm.model;

import com.ralnoro.dm.database.Column;
import com.ralnoro.dm.database.Entity;
import com.ralnoro.dm.database.Generated;
import com.ralnoro.dm.database.I18N;
import com.ralnoro.dm.database.Id;
import com.ralnoro.dm.database.Table;
import com.ralnoro.dm.database.Temporal;
import com.ralnoro.dm.database.TemporalType;
import com.ralnoro.dm.database.Transient;
import com.ralnoro.dm.mdm.model.impl.MetaModelObjectImpl;
import com.ralnoro.dm.model.util.StringUtils;

import java.util.Date;

/**
 * The HierarchyType model object represents information about relationships between entities and
 * defines one way of organizing entities according to those relationships (see {@link HierarchyLevel} and
 * {@link HierarchyLink}). Instead of having all the entities together in one list, they are divided into
 * groups as they relate to one another in the hierarchy. For example, in a products hierarchy, you could have
 * a "category" level composed of products labeled Electronics and Snack Foods and under each of those you
 * could have a "department" level such as Audio, Video, Desserts and Pantry. Under each of those you could
 * have a "class" level such as Home, Portable, Nuts and Cereals and so on. Under each of those you could
 * have an "item" level which lists all the products related to their parent departments from above.
 */
@Entity
@Table(name="MDM_HIERARCHY_TYPES")
public class HierarchyType extends MetaModelObjectImpl{

	private String label;
	private String description;
	private String hierarchyType;
	private HierarchyLevel child;
	private Boolean retirementPending=false;

	@Override
	@Id
	@Column(name="MDM_HIERARCHY_TYPE_ID")
	public Integer getId() {
		return super.getId();
	}

	@Column(name="MDM_HIERARCHY_TYPE")
	public String getHierarchyType(){
		return this.hierarchyType;
	}

	public void setHierarchyType(String hierarchyType){
		this.hierarchyType = hierarchyType;
	}

	@I18N(length=100)
	@Column(name="MDM_HIER_TYPE_DESC")
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@I18N(length=50)
	@Override
	@Column(name="MDM_HIER_TYPE_LABEL")
	public String getLabel() {
		return StringUtils.isBlank(label)?hierarchyType:label;
	}

	@Override
	public void setLabel(String label) {
		this.label = label;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.dm.mdm.model.Retireable#getValidFrom()
	 */
	@Override
	@Generated
	@Column(name="MDM_VALID_FROM_DTTM")
	@Temporal(TemporalType.TIMESTAMP)
	public Date getValidFrom() {
		return super.getValidFrom();
	}

	@Transient
	public Boolean getRetirementPending() {
		return retirementPending;
	}

	public void setRetirementPending(Boolean value) {
		retirementPending = value;
	}

	@Transient
	public HierarchyLevel getChild() {
		return child;
	}

	public void setChild(HierarchyLevel child) {
		this.child = child;
	}

	@Override
	public String toString() {
		return "HierarchyType [id=" + getId() + "]";
	}


	/* (non-Javadoc)
	 * @see com.ralnoro.dm.model.impl.ModelObjectImpl#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getId() == null) ? 0 : getId().hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.dm.model.impl.ModelObjectImpl#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		HierarchyType other = (HierarchyType) obj;
		if (null == getId() || null == other.getId()) {
			return false;
		} else if (!getId().equals(other.getId()))
			return false;
		return true;
	}

}
