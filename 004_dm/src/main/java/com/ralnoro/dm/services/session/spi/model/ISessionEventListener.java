package com.ralnoro.dm.services.session.spi.model;

/**
 * Interface for a listener that wants to be notified for session creation and destruction events. Listeners are registered with the session service <br/>
 * 
 */
public interface ISessionEventListener
{
	/**
	 * Notification of the session creation.
	 * 
	 * @param sessionData The session data.
	 */
	void onSessionCreated(ISessionData sessionData);

	/**
	 * Notification of the session destruction.
	 * 
	 * @param sessionData The session data.
	 */
	void onSessionDestroyed(ISessionData sessionData);
}
