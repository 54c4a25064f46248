package com.ralnoro.dm.services.session.spi.model;

/**
 * DM session details DTO.
 * 
 */
public class DMSessionDetails
{
	/**
	 * Starts at 1800 seconds, which is 30 minutes, the same as DEFAULT_TIMEOUT_SECONDS; the
	 * literal is repeated rather than referencing the constant, so changing one does not change
	 * the other.
	 */
	private int _timeoutInSeconds = 1800;
	private boolean _isDevelopmentMode = false;

	private static final int DEFAULT_TIMEOUT_SECONDS = 1800;

	/**
	 * Returns the timeout value in seconds.
	 * 
	 * @return the timeout value in seconds.
	 */
	public int getTimeoutInSeconds()
	{
		return _timeoutInSeconds;
	}

	/**
	 * Sets the timeout value in seconds.
	 * 
	 * @param timeout
	 *            The timeout value in seconds.
	 */
	public void setTimeoutInSeconds(int timeout)
	{
		// Zero or negative values are stored unchanged; no range check is done here.
		_timeoutInSeconds = timeout;
	}

	/**
	 * Returns the isDevelopmentMode flag.
	 * 
	 * @return the isDevelopmentMode flag.
	 */
	public boolean getIsDevelopmentMode()
	{
		return _isDevelopmentMode;
	}

	/**
	 * Sets the isDevelopmentMode flag.
	 * 
	 * @param flag
	 *            The isDevelopmentMode flag.
	 */
	public void setIsDevelopmentMode(boolean flag)
	{
		_isDevelopmentMode = flag;
	}
	
}
