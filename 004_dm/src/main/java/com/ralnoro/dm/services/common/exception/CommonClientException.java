package com.ralnoro.dm.services.common.exception;

/**
 * Standard runtime exception for SAS Data Management 
 * Common Client Components. This exception is specific
 * to server-based services, i.e. Data Management Server
 * and SAS Logon Manager.  Local IOExceptions should use 
 * java.io.IOException, etc.
 */
public class CommonClientException extends RemotableException {
	private static final long serialVersionUID = 359512595160439384L;


	/**
	 * Constructor
	 * 
	 * @param message		The text message describing the exception
	 */
	public CommonClientException(String message) {
		// Messages without a code are tagged DEFAULT_EXCEPTION_CODE, so the client sees "UNKNOWN
		// EXCEPTION" as the code.
		this(message, ClientExceptionCode.DEFAULT_EXCEPTION_CODE, null);
	}


	/**
	 * Constructor
	 * 
	 * @param code			Exception code
	 */
	public CommonClientException(ClientExceptionCode code) {
		// The code's text doubles as the message; a null code throws NullPointerException here.
		this(code.getCode(), code, null);
	}


	/**
	 * Constructor
	 * 
	 * @param message		The text message describing the exception
	 * @param code			Exception code
	 */
	public CommonClientException(String message, ClientExceptionCode code) {
		this(message, code, null);
	}


	/**
	 * Constructor
	 * 
	 * @param message		The text message describing the exception
	 * @param code			Exception code
	 * @param t				Another exception that caused this exception
	 */
	public CommonClientException(String message, ClientExceptionCode code, Throwable t) {
        super(message, t);
        // Stores the code text, not the enum constant, on the MessageException; a null code fails
        // here with NullPointerException after super has run.
        setCode(code.getCode());
	}
}
