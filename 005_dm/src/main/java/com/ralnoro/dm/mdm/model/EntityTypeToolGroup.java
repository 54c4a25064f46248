/*
 * Persisted MDM_TOOL_ACCESS row that ties a group name to a tool id under an entity type context
 * id, with an active flag. Each getter carries its column mapping, and equality and hashing rest
 * only on the id.
 */
package com.ralnoro.dm.mdm.model;

import com.ralnoro.dm.database.Column;
import com.ralnoro.dm.database.Entity;
import com.ralnoro.dm.database.Id;
import com.ralnoro.dm.database.Table;
import com.ralnoro.dm.model.impl.ModelObjectImpl;

/**
 * EntityTypeToolGroup implements the GroupAssociation interface and is used in the many-to-many relationship
 * between the Group and Tool.
 */
@Entity
@Table(name="MDM_TOOL_ACCESS")
public class EntityTypeToolGroup extends ModelObjectImpl implements GroupAssociation{

	/**
	 * Holds the tool id, reached only through getAssociatedId and setAssociatedId and mapped to
	 * MDM_TOOL_ID.
	 */
	private Integer toolGroupId;
	private String group;
	private Integer contextId;
	/**
	 * New rows start active ('Y') until setIsActive changes the flag.
	 */
	private Character isActive='Y';

	@Override
	@Id
	@Column(name="MDM_TOOL_GROUP_ID")
	public Integer getId() {
		return super.getId();
	}

	@Override
	@Column(name="MDM_GROUP")
	public String getGroup() {
		return group;
	}

	@Override
	public void setGroup(String group) {
		this.group = group;
	}

	@Override
	@Column(name="MDM_TOOL_ID")
	public Integer getAssociatedId() {
		return toolGroupId;
	}

	@Override
	public void setAssociatedId(Integer associatedId) {
		this.toolGroupId = associatedId;
	}

	@Override
	@Column(name = "MDM_ENTITY_TYPE_ID")
	public Integer getContextId() {
		return contextId;
	}

	@Override
	public void setContextId(Integer contextId) {
		this.contextId = contextId;
	}

	@Override
	@Column(name = "MDM_ACTIVE")
	public Character getIsActive() {
		return isActive;
	}

	@Override
	public void setIsActive(Character isActive) {
		this.isActive = isActive;
	}

	/**
	 * The label is the toString text, so id 4 gives "EntityTypeToolGroup [id=4]".
	 */
	@Override
	public String getLabel(){
		return toString();
	}

	@Override
	public String toString(){
		return "EntityTypeToolGroup [id="+getId()+"]";
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.dm.model.impl.ModelObjectImpl#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null id hashes to 31, and id 4 hashes to 31 + 4 = 35.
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
		EntityTypeToolGroup other = (EntityTypeToolGroup) obj;
		// Two distinct instances without ids are never equal, even though both hash to 31.
		if (null == getId() || null == other.getId()) {
			return false;
		} else if (!getId().equals(other.getId()))
			return false;
		return true;
	}

}
