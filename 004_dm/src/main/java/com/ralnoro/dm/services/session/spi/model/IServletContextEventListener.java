package com.ralnoro.dm.services.session.spi.model;

import javax.servlet.ServletContext;

/**
 * Interface for a listener that will get called back on servlet context creation and destruction.  Register the listener with the Session Service.
 * 
 */
public interface IServletContextEventListener 
{
	/**
	 * Notification of the servlet context creation.
	 * 
	 * @param ctx The servlet context.
	 */
	void onServletContextCreated(ServletContext ctx);
	
	/**
	 * Notification of the servlet context destruction.
	 * 
	 * @param ctx The servlet context. 
	 */
	void onServletContextDestroyed(ServletContext ctx);
}
