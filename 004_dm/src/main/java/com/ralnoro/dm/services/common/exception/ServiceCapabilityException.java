/*
 * Unchecked exception reporting that the user lacks a named capability; the message is built anew
 * on each getMessage call, so the setters change the reported text.
 */
package com.ralnoro.dm.services.common.exception;

import org.apache.commons.lang.StringUtils;

/**
 * Defines an exception for service capability violations.
 */
public class ServiceCapabilityException extends RuntimeException {
	private static final long serialVersionUID = -3142662740266700836L;
	
	
	public ServiceCapabilityException(String capability, String context) {
		_capability = capability;
		_context = context;
	}

	
	public String getCapability() {
		return _capability;
	}
	
	
	public void setCapability(String capability) {
		_capability = capability;
	}

	
	public String getContext() {
		return _context;
	}
	
	
	public void setContext(String context) {
		_context = context;
	}

	
	@Override
	public String getMessage() {
		// A null or empty context falls back to a generic phrase, e.g. capability X with no
		// context gives "User does not have capability to perform action.  Required capability is
		// X."
		String context = (StringUtils.isNotEmpty(_context))?_context:"perform action";
		
		return String.format("User does not have capability to %s.  Required capability is %s.", 
				context, _capability);
	}


	private String 	_capability;
	private String	_context;
}
