/*
 * Adapts a servlet HTTP session to the ISessionData interface so session event listeners can
 * handle it the same way as other sessions. Each method forwards to the wrapped session; only the
 * attribute-name listing converts its result, draining the session's enumeration into a new list.
 */
package com.ralnoro.dm.services.session.util;

import com.ralnoro.dm.services.session.spi.model.ISessionData;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpSession;

/**
 * Wraps a HttpSession in order to allow it to be handled by the ISessionData interface
 *
 */
public class HttpSessionWrapper implements ISessionData
{
	private HttpSession _wrappedSession;
	
	public HttpSessionWrapper(HttpSession sessionToWrap)
	{
		// A null session fails here at once instead of on the first forwarded call.
		if(sessionToWrap == null)
		{
			throw new IllegalArgumentException("sessionToWrap should not be null");
		}
		
		_wrappedSession = sessionToWrap;
	}
	
	@Override
	public Object getAttribute(String name)
	{
		return _wrappedSession.getAttribute(name);
	}

	@Override
	public List<String> getAttributeNames()
	{
		// A new list on each call means changing the returned names never alters the session
		// itself.
		List<String> nameList = new ArrayList<String>();
		
		Enumeration<?> names = _wrappedSession.getAttributeNames();
		
		while(names.hasMoreElements())
		{
			// Names are cast to String as they are read; any name of another type ends the call
			// with ClassCastException.
			nameList.add((String)names.nextElement());
		}
		
		return nameList;
	}

	@Override
	public void removeAttribute(String name)
	{
		_wrappedSession.removeAttribute(name);
	}

	@Override
	public void setAttribute(String name, Object value)
	{
		_wrappedSession.setAttribute(name, value);
	}

	@Override
	public String getId()
	{
		return _wrappedSession.getId();
	}
	
	
}
