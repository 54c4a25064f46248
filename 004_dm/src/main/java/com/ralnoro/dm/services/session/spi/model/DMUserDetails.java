package com.ralnoro.dm.services.session.spi.model;

import java.util.List;

/**
 * DM user details DTO.
 * 
 */
public class DMUserDetails
{
	/**
	 * Null until setAuthorities is called; the list is stored by reference, so later changes to
	 * the caller's list show through.
	 */
	private List<DMAuthority> _authorities;
	private String _username;
	/**
	 * All four boolean flags default to false, so a freshly built object describes an expired,
	 * locked, disabled account until each is set.
	 */
	private boolean _accountNonExpired;
	private boolean _accountNonLocked;
	private boolean _credentialsNonExpired;
	/**
	 * Named userEnabled rather than enabled, so the getter is isUserEnabled.
	 */
	private boolean _userEnabled;

	/**
	 * Returns the authorities list.
	 * 
	 * @return the authorities list.
	 */
	public List<DMAuthority> getAuthorities()
	{
		return _authorities;
	}

	/**
	 * Sets the authorities list.
	 * 
	 * @param authorities
	 *            The authorities list.
	 */
	public void setAuthorities(List<DMAuthority> authorities)
	{
		// No copy or null check is made; callers may receive null from getAuthorities.
		_authorities = authorities;
	}

	/**
	 * Returns the username.
	 * 
	 * @return the username.
	 */
	public String getUsername()
	{
		return _username;
	}

	/**
	 * Sets the username.
	 * 
	 * @param username
	 *            The username.
	 */
	public void setUsername(String username)
	{
		_username = username;
	}

	/**
	 * Returns the account non expired flag.
	 * 
	 * @return the account non expired flag.
	 */
	public boolean isAccountNonExpired()
	{
		return _accountNonExpired;
	}

	/**
	 * Sets the account non expired flag.
	 * 
	 * @param accountNonExpired
	 *            The account non expired flag.
	 */
	public void setAccountNonExpired(boolean accountNonExpired)
	{
		_accountNonExpired = accountNonExpired;
	}

	/**
	 * Returns the account non locked flag.
	 * 
	 * @return the account non locked flag.
	 */
	public boolean isAccountNonLocked()
	{
		return _accountNonLocked;
	}

	/**
	 * Sets the account non locked flag.
	 * 
	 * @param accountNonLocked
	 *            The account non locked flag.
	 */
	public void setAccountNonLocked(boolean accountNonLocked)
	{
		_accountNonLocked = accountNonLocked;
	}

	/**
	 * Returns the credentials non expired flag.
	 * 
	 * @return the credentials non expired flag.
	 */
	public boolean isCredentialsNonExpired()
	{
		return _credentialsNonExpired;
	}

	/**
	 * Sets the credentials non expired flag.
	 * 
	 * @param credentialsNonExpired
	 *            The credentials non expired flag.
	 */
	public void setCredentialsNonExpired(boolean credentialsNonExpired)
	{
		_credentialsNonExpired = credentialsNonExpired;
	}

	/**
	 * Returns the user enabled flag.
	 * 
	 * @return the user enabled flag.
	 */
	public boolean isUserEnabled()
	{
		return _userEnabled;
	}

	/**
	 * Sets the user enabled flag.
	 * 
	 * @param userEnabled
	 *            The user enabled flag.
	 */
	public void setUserEnabled(boolean userEnabled)
	{
		_userEnabled = userEnabled;
	}
}
