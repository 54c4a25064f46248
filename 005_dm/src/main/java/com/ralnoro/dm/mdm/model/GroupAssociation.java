package com.ralnoro.dm.mdm.model;

import com.ralnoro.dm.model.ModelObject;

/**
 * A group associated to an entity or attribute.
 */
public interface GroupAssociation extends ModelObject
{
	/**
	 * @return a group association name.
	 */
	String getGroup();

	/**
	 * Sets a group association name.
	 * 
	 * @param group
	 *            the group name
	 */
	void setGroup(final String group);

	/**
	 * @return associated id
	 */
	Integer getAssociatedId();

	/**
	 * Sets associated id
	 * 
	 * @param associatedId
	 */
	void setAssociatedId(final Integer associatedId);

	/**
	 * @return context id
	 */
	Integer getContextId();

	/**
	 * Sets context id
	 *
	 * @param contextId
	 */
	void setContextId(final Integer contextId);

	/**
	 * @return is active char 
	 */
	Character getIsActive();

	/**
	 * Sets isActive flag
	 * 
	 * @param isActive
	 */
	void setIsActive(final Character isActive);
}
