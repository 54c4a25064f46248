package com.ralnoro.dm.services.session.spi.exception;

import com.ralnoro.dm.services.common.exception.ClientExceptionCode;

import flex.messaging.MessageException;

/**
 * Exception for when the DM Server session has expired.
 * 
 */
public class SessionTimeoutException extends MessageException
{
	private static final long serialVersionUID = 1647922350545228503L;

	/**
	 * Constructor.
	 */
	public SessionTimeoutException()
	{
		super("Session timeout occurred.");
		// Uses the same client code as NotLoggedInException, so the client cannot tell the two
		// apart by code alone.
		setCode(ClientExceptionCode.SESSION_TIMEOUT.getCode());
	}
}
