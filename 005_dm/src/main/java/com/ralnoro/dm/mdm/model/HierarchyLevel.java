/*
 * Maps one level of a hierarchy to a database row: its id, hierarchy type, relation type, reverse
 * relation direction and parent level id are stored in columns, while the child link exists only
 * in memory. Equality and hashing rest on the database id alone, so they only behave as expected
 * once an id is assigned.
 */
package com.ralnoro.dm.mdm.model;

import com.ralnoro.dm.database.Column;
import com.ralnoro.dm.database.Entity;
import com.ralnoro.dm.database.Id;
import com.ralnoro.dm.database.Table;
import com.ralnoro.dm.database.Transient;
import com.ralnoro.dm.model.impl.ModelObjectImpl;

/**
 * Hierarchy Level entity.
 * <p>
 * Holds hierarchy level info.
 */
@Entity
@Table(name = "MDM_HIERARCHY_LEVELS")
public class HierarchyLevel extends ModelObjectImpl
{

	private String		reverseRelDirection;
	private Integer		hierarchyTypeId;
	private Integer		relTypeId;
	private Integer		parentId;
	/**
	 * Its getter is transient, so this link is never persisted or loaded; only parentId connects
	 * levels in storage, and the caller must set the child.
	 */
	private HierarchyLevel	child;

	/**
	 * Returns the unique identifier of the hierarchy level.
	 * 
	 * @return the id
	 */
	@Override
	@Id
	@Column(name = "MDM_HIERARCHY_LEVEL_ID")
	public Integer getId()
	{
		return super.getId();
	}

	/**
	 * A level has no label of its own, so an empty string is returned rather than null.
	 */
	@Override
	public String getLabel()
	{
		return "";
	}

	@Column(name = "MDM_HIERARCHY_TYPE_ID")
	public Integer getHierarchyTypeId()
	{
		return hierarchyTypeId;
	}

	public void setHierarchyTypeId(final Integer hierarchyTypeId)
	{
		this.hierarchyTypeId = hierarchyTypeId;
	}

	@Column(name = "MDM_REL_TYPE_ID")
	public Integer getRelTypeId()
	{
		return relTypeId;
	}

	public void setRelTypeId(final Integer aRelTypeId)
	{
		this.relTypeId = aRelTypeId;
	}

	@Column(name = "MDM_REVERSE_REL_DIRECTION")
	public String getReverseRelDirection()
	{
		return reverseRelDirection;
	}

	public void setReverseRelDirection(final String reverseRelDirection)
	{
		this.reverseRelDirection = reverseRelDirection;
	}

	@Column(name = "MDM_PARENT_LEVEL_ID")
	public Integer getParentId()
	{
		return parentId;
	}

	public void setParentId(final Integer parent)
	{
		this.parentId = parent;
	}

	@Transient
	public HierarchyLevel getChild()
	{
		return child;
	}

	public void setChild(final HierarchyLevel aChild)
	{
		this.child = aChild;
	}

	@Override
	public String toString()
	{
		return "HierarchyTypeLevel [id=" + this.getId() + "]";
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Only the id feeds the hash, and a null id counts as 0 (giving 31); changing the id while
		// the level sits in a hash set leaves it under its old hash.
		result = prime * result + ((getId() == null) ? 0 : getId().hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final HierarchyLevel other = (HierarchyLevel) obj;
		// Two distinct instances are equal only when both ids are set and match; if either id is
		// null they differ, even when every other field agrees.
		if (null != this.getId() && null != other.getId())
		{
			if (!this.getId().equals(other.getId()))
				return false;
			return true;
		}
		return false;
	}

}
