/*
 * Deprecated MessageException subclass that several exceptions here extend; each of its
 * constructors only forwards its arguments to the matching MessageException constructor.
 */
package com.ralnoro.dm.services.common.exception;

import flex.messaging.MessageException;
import flex.messaging.util.ResourceLoader;

/**
 * Defines a standard runtime exception for SAS
 */
@Deprecated
public class RemotableException extends MessageException {
	
	private static final long serialVersionUID = -6773670658827920243L;


	public RemotableException() {
		super();
	}


	public RemotableException(ResourceLoader loader) {
		super(loader);
	}


	public RemotableException(String message, Throwable t) {
		super(message, t);
	}


	public RemotableException(String message) {
		super(message);
	}


	public RemotableException(Throwable t) {
		super(t);
	}

}
