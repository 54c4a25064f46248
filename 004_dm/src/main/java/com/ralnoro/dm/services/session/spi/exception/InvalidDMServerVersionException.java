package com.ralnoro.dm.services.session.spi.exception;

/**
 * Exception for when the DM Server is not at the required version.
 * 
 */
public class InvalidDMServerVersionException extends Exception
{
	/**
	 * Changing this value breaks deserialization of instances written with the current one.
	 */
	private static final long serialVersionUID = -7535940276102010510L;

	private int _requiredMajorVersion = 0;
	private int _requiredMinorVersion = 0;
	private int _serverMajorVersion = 0;
	private int _serverMinorVersion = 0;

	/**
	 * Constructor.
	 * 
	 * @param requiredMajorVersion
	 *            The DM major version that is required for this application.
	 * @param requiredMinorVersion
	 *            The DM minor version that is required for this application.
	 * @param serverMajorVersion
	 *            The major version of the DM Server.
	 * @param serverMinorVersion
	 *            The minor version of the DM Server.
	 */
	public InvalidDMServerVersionException(int requiredMajorVersion, int requiredMinorVersion, int serverMajorVersion, int serverMinorVersion) 
	{
		// The message is fixed; callers needing the actual and required versions must read them
		// from the getters, since they are not part of the text.
		super("The Data Management Server is not at the required version for this application");
		// The four values are stored as given with no comparison, so nothing here checks that the
		// server is actually older than required.
		_requiredMajorVersion = requiredMajorVersion;
		_requiredMinorVersion = requiredMinorVersion;
		_serverMajorVersion = serverMajorVersion;
		_serverMinorVersion = serverMinorVersion;
	}

	/**
	 * Returns the required major version.
	 * 
	 * @return the required major version.
	 */
	public int getRequiredMajorVersion()
	{
		return _requiredMajorVersion;
	}

	/**
	 * Returns the required minor version.
	 * 
	 * @return the required minor version.
	 */
	public int getRequiredMinorVersion()
	{
		return _requiredMinorVersion;
	}

	/**
	 * Returns the DM Server's major version.
	 * 
	 * @return the DM Server's major version.
	 */
	public int getServerMajorVersion()
	{
		return _serverMajorVersion;
	}

	/**
	 * Returns the DM Server's minor version.
	 * 
	 * @return the DM Server's minor version.
	 */
	public int getServerMinorVersion()
	{
		return _serverMinorVersion;
	}
}
