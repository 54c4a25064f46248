/*
 * Carries an out-of-memory condition through the RemotableException chain, optionally tagged with
 * the name of the service that ran out, which callers can read back or replace through the getter
 * and setter.
 */
package com.ralnoro.dm.services.common.exception;

import flex.messaging.util.ResourceLoader;

/**
 * Exception for errors when the JVM is out of memory
 */
public class OutOfMemoryException extends RemotableException {
	
	private static final long serialVersionUID = -2852533541116463070L;
	
	private String serviceName;

	public OutOfMemoryException() {
		super();
	}

	public OutOfMemoryException(ResourceLoader loader) {
		super(loader);
	}

	public OutOfMemoryException(String message, Throwable t) {
		super(message, t);
	}

	public OutOfMemoryException(String message) {
		super(message);
	}

	public OutOfMemoryException(Throwable t) {
		super(t);
	}
	
	/**
	 * Only constructor that fills serviceName; every other constructor leaves it null until
	 * setServiceName is called.
	 */
	public OutOfMemoryException(String message, String serviceName) {
		super(message);
		this.serviceName = serviceName;
	}

	public String getServiceName() {
		return serviceName;
	}


	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

}
