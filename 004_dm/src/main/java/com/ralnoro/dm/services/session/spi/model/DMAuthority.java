package com.ralnoro.dm.services.session.spi.model;

/**
 * Grant authority DTO.
 * 
 */
public class DMAuthority
{
	/**
	 * The authority type is unknown.
	 */
	public static final int AUTHTYPE_UNKNOWN = -1;

	/**
	 * The authority granted is a role.
	 */
	public static final int AUTHTYPE_ROLE = 1;

	/**
	 * The authority granted is a privilege.
	 */
	public static final int AUTHTYPE_PRIVILEGE = 2;

	/**
	 * The authority granted is a group.
	 */
	public static final int AUTHTYPE_GROUP = 3;

	private String _name;
	/**
	 * Holds a free-form string; no format is enforced by this class.
	 */
	private String _authority;
	/**
	 * Defaults to 0, which matches none of the AUTHTYPE constants, so an object whose type was
	 * never set is not AUTHTYPE_UNKNOWN.
	 */
	private int _authorityType;

	/**
	 * Returns the name.
	 * 
	 * @return the name.
	 */
	public String getName()
	{
		return _name;
	}

	/**
	 * Sets the name.
	 * 
	 * @param name
	 *            The name value.
	 */
	public void setName(String name)
	{
		_name = name;
	}

	/**
	 * Returns the authority.
	 * 
	 * @return the authority.
	 */
	public String getAuthority()
	{
		return _authority;
	}

	/**
	 * Sets the authority.
	 * 
	 * @param authority
	 *            The authority value.
	 */
	public void setAuthority(String authority)
	{
		_authority = authority;
	}

	/**
	 * Returns the authority type. The type can be one of the following values:
	 * 
	 * <ul>
	 * <li>AUTHTYPE_UNKNOWN</li>
	 * <li>AUTHTYPE_ROLE for a role</li>
	 * <li>AUTHTYPE_PRIVILEGE for a privilege</li>
	 * <li>AUTHTYPE_GROUP for a group</li>
	 * </ul>
	 * 
	 * @return the authority type.
	 */
	public int getAuthorityType()
	{
		return _authorityType;
	}

	/**
	 * Sets the authority type.
	 * 
	 * @param authorityType
	 *            The authority type value.
	 * 
	 * @see DMAuthority#getAuthorityType()
	 */
	public void setAuthorityType(int authorityType)
	{
		// Any int is accepted; nothing restricts the value to the AUTHTYPE constants.
		_authorityType = authorityType;
	}
}
