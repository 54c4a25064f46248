/*
 * Signals an authorization failure through the Flex messaging exception chain, optionally tagged
 * with a service name that can be set later.
 */
package com.ralnoro.dm.services.common.exception;

import flex.messaging.util.ResourceLoader;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * When this exception escapes a Spring MVC handler, Spring answers with HTTP 403 Forbidden instead
 * of a server error.
 */
@ResponseStatus(value = HttpStatus.FORBIDDEN)
public class SecurityAuthorizationException extends RemotableException {
	
	private static final long serialVersionUID = -9058693673416297266L;
	
	
	public SecurityAuthorizationException() {
		super();
	}

	
	public SecurityAuthorizationException(ResourceLoader loader) {
		super(loader);
	}


	public SecurityAuthorizationException(String message, Throwable t) {
		super(message, t);
	}


	public SecurityAuthorizationException(String message) {
		super(message);
	}


	/**
	 * Only constructor that fills serviceName; the others leave it null, since the field has no
	 * initializer.
	 */
	public SecurityAuthorizationException(String message, String serviceName) {
		super(message);
		this.serviceName = serviceName;
	}


	public SecurityAuthorizationException(Throwable t) {
		super(t);
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	private String serviceName;

}
