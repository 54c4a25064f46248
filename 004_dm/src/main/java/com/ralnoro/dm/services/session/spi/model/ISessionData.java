package com.ralnoro.dm.services.session.spi.model;

import java.util.List;

/**
 * Interface for session data. Instances of this interface are passed to {@link ISessionEventListener session event listener} components
 * during session creation and destruction.
 * 
 */
public interface ISessionData
{
	/**
	 * Returns the object bound with the specified name in this session, or null if no object is bound under the name.
	 * 
	 * @param name The session attribute name.
	 * 
	 * @return The object bound with the specified name in this session, or null if no object is bound under the name.
	 */
	Object getAttribute(String name);

	/**
	 * Returns a list of the String objects containing the names of all the objects bound to this session.
	 * 
	 * @return a list containing the names of all the objects bound to this session.
	 */
	List<String> getAttributeNames();

	/**
	 * Removes the object bound with the specified name from this session. If the session does not have an object bound with the specified name,
	 * this method does nothing.
	 * 
	 * @param name The name of the attribute to remove.
	 */
	void removeAttribute(String name);

	/**
	 * Binds an object to this session, using the name specified. If an object of the same name is already bound to the session, the object
	 * is replaced.
	 * 
	 * @param name The name to which the object is bound.
	 * @param value The object to be bound.
	 */
	void setAttribute(String name, Object value);

	/**
	 * Returns a string containing the unique identifier assigned to this session.
	 * 
	 * @return A string containing the unique identifier assigned to this session.
	 */
	public String getId();
}
