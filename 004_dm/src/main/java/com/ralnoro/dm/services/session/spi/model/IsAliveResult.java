package com.ralnoro.dm.services.session.spi.model;

/**
 * Is Alive service DTO.
 * 
 */
public class IsAliveResult
{
	/**
	 * Does the current session exist.
	 */
	public boolean isAlive;
	/**
	 * Exception message, or null if there was no exception.
	 */
	public String message;
	/**
	 * Exception cause text, or null if there was no exception.
	 */
	public String cause;
	/**
	 * Exception as a FaultObject, or null if there was no exception.
	 */
	public Object fault;
}
