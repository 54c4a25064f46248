package com.ralnoro.dm.services.common.exception;

/**
 * Standard SAS Common Client Components Exception codes
 */
public enum ClientExceptionCode {
	/**
	 * Default exception; unknown error
	 */
	DEFAULT_EXCEPTION_CODE			("UNKNOWN EXCEPTION"),
	
	/**
	 * Invalid Data Management Server version
	 */
	INVALID_DM_SERVER_VERSION		("INVALID DM SERVER VERSION"),
	
	/**
	 * User is not authorized to perform an operation
	 */
	UNAUTHORIZED					("UNAUTHORIZED"),
	
	/**
	 * User is allowed to access the server, but not this resource
	 */
	FORBIDDEN						("FORBIDDEN"),

	/**
	 * The Data Management Server is not registered to a Data Management Server Pool
	 */
	SERVER_NOT_REGISTERED			("SERVER NOT REGISTERED"),
	
	/**
	 * No servers are available
	 */
	NO_SERVERS_CONNECTED			("NO SERVERS CONNECTED"),
	
	/**
	 * Session Timeout!
	 */
	SESSION_TIMEOUT					("SESSION TIMEOUT"),
	
	/**
	 * Current session is already associated with a user
	 */
	ALREADY_AUTHENTICATED			("A USER IS ALREADY ASSOCIATED WITH THIS SESSION"),
	
	/**
	 * An error occurred trying to connect to the SAS Logon Manager
	 */
	CANNOT_CONNECT_TO_AUTH_SERVER	("CANNOT CONNECT TO AUTH SERVER"),
	
	/**
	 * An error occurred trying to connect to the Data Management Server
	 */
	CANNOT_CONNECT_TO_DM_SERVER		("CANNOT CONNECT TO DM SERVER"),
	
	/**
	 * The Data Management Server is not properly licensed for the feature
	 */
	NOT_LICENSED					("NOT LICENSED"),
	
	/**
	 * The application is not properly configured
	 */
	INVALID_CONFIGURATION			("INVALID CONFIGURATION");
	
	
	/**
	 * The text is what CommonClientException(ClientExceptionCode) uses as its message and what
	 * setCode receives, so changing a value changes what clients see and match on.
	 */
	private ClientExceptionCode(String code) {
		_code = code;
	}
	
	
	/**
	 * Returns the display text, not the constant name; INVALID_CONFIGURATION gives "INVALID
	 * CONFIGURATION".
	 */
	public String getCode() {
		return _code;
	}
	
	
	private String _code = null;
}
