package com.ralnoro.dm.services.session.util;

import com.ralnoro.dm.services.session.spi.model.ISessionEventListener;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Container for the session service listeners.
 * 
 */
public class SessionServiceListenerProxy
{
	/**
	 * Holds a set of session listeners.
	 */
	protected Set<ISessionEventListener> _sessionListeners = new LinkedHashSet<ISessionEventListener>();

	/**
	 * Constructor.
	 */
	public SessionServiceListenerProxy()
	{
	}

	/**
	 * Adds a session listener.
	 * 
	 * @param listener the session listener.
	 * 
	 * @return true if the listener was successfully added, false otherwise.
	 */
	public boolean registerListener(ISessionEventListener listener)
	{
		// A LinkedHashSet keeps listeners in registration order and ignores duplicates, so adding
		// one twice returns false and it is notified once.
		return _sessionListeners.add(listener);
	}

	/**
	 * Removes a session listener.
	 * 
	 * @param listener the session listener.
	 * 
	 * @return true if the listener was successfully removed, false otherwise.
	 */
	public boolean unregisterListener(ISessionEventListener listener)
	{
		return _sessionListeners.remove(listener);
	}

	/**
	 * Returns the set of the registered session listeners.
	 * 
	 * @return the set of the registered session listeners.
	 */
	public Set<ISessionEventListener> getListeners()
	{
		// The live set is returned, not a copy; changing it while iterating over it throws
		// ConcurrentModificationException, and the set is not synchronized.
		return _sessionListeners;
	}
}
