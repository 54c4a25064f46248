package com.ralnoro.dm.services.session.spi.model;

import java.io.Serializable;
import java.security.Principal;

/**
 * The signed-in user of a session, kept in the HTTP session under "currentUser".
 * 
 */
public class User
	implements Principal, Serializable
{
	private static final long serialVersionUID = 1L;

	private String _name;

	/**
	 * The sign-in name is kept apart from the principal name and may differ from it.
	 */
	private String _username;

	/**
	 * Constructor for AMF deserialization: the user goes to the Flex client as a bean, with a
	 * setter for each property.
	 */
	public User()
	{
	}

	/**
	 * Constructor.
	 * 
	 * @param name the principal name of the user
	 * @param username the name the user signs in with
	 */
	public User(String name, String username)
	{
		_name = name;
		_username = username;
	}

	/**
	 * @return the principal name of the user
	 */
	@Override
	public String getName()
	{
		// Principal.getName gives the principal name, not the sign-in name.
		return _name;
	}

	public void setName(String name)
	{
		_name = name;
	}

	/**
	 * @return the name the user signs in with
	 */
	public String getUsername()
	{
		return _username;
	}

	public void setUsername(String username)
	{
		_username = username;
	}
}
