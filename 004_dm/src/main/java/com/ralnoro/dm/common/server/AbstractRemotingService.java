package com.ralnoro.dm.common.server;

import com.ralnoro.dm.common.spring.annotations.Log;

import org.slf4j.Logger;

@Deprecated
public abstract class AbstractRemotingService
{

	@Log
	protected Logger _logger;

	/**
	 * Logs an exception thrown by a service implementation.
	 */
	protected void logException(Exception e)
	{
		_logger.error("Exception thrown by " + getClass(), e);
	}
}
