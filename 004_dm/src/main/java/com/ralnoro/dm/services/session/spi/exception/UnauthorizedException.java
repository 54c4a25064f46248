package com.ralnoro.dm.services.session.spi.exception;

/**
 * Exception for when a web request is unauthorized.
 * 
 */
public class UnauthorizedException extends Exception
{
	private static final long serialVersionUID = -5111141234879046621L;

	/**
	 * Constructor.
	 */
	public UnauthorizedException() 
	{
		// Carries only a fixed message; there is no constructor taking a cause or detail.
		super("Unauthorized");
	}
}
