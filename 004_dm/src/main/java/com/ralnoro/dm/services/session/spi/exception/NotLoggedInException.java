package com.ralnoro.dm.services.session.spi.exception;

import com.ralnoro.dm.services.common.exception.ClientExceptionCode;
import com.ralnoro.dm.services.common.exception.RemotableException;

import flex.messaging.util.ResourceLoader;

/**
 * NotLoggedInException is thrown when a service request is being invoked and the user is not logged into DM. This exception extends
 * RemotableException so it can be communicated back to the client.
 * 
 */
public class NotLoggedInException extends RemotableException
{
	private static final long serialVersionUID = 4377838315234045778L;

	/**
	 * Default constructor.
	 */
	public NotLoggedInException()
	{
		super();
		// Every constructor sets the SESSION_TIMEOUT code so the client treats a missing login the
		// same way as an expired session.
		setCode(ClientExceptionCode.SESSION_TIMEOUT.getCode());
	}

	/**
	 * Constructor for localized constructor.
	 * 
	 * @param loc
	 *            The resource loader for the exception text.
	 */
	public NotLoggedInException(ResourceLoader loc)
	{
		// Each overload delegates to the matching RemotableException constructor and then
		// overwrites the code, so any code set by the superclass is replaced.
		super(loc);
		setCode(ClientExceptionCode.SESSION_TIMEOUT.getCode());
	}

	/**
	 * Constructor with detail and cause string.
	 * 
	 * @param detail
	 *            The detail.
	 * @param cause
	 *            The cause.
	 */
	public NotLoggedInException(String detail, Throwable cause)
	{
		super(detail, cause);
		setCode(ClientExceptionCode.SESSION_TIMEOUT.getCode());
	}

	/**
	 * Constructor with message as detail.
	 * 
	 * @param msg
	 *            The exception message.
	 */
	public NotLoggedInException(String msg)
	{
		super(msg);
		setCode(ClientExceptionCode.SESSION_TIMEOUT.getCode());
	}

	/**
	 * Constructor with cause as detail.
	 * 
	 * @param cause
	 *            The exception cause.
	 */
	public NotLoggedInException(Throwable cause)
	{
		super(cause);
		setCode(ClientExceptionCode.SESSION_TIMEOUT.getCode());
	}
}
