/*
 * Adapts a Flex messaging session to the ISessionData interface so session event listeners can
 * work with it without Flex types. Each method passes straight through to the wrapped session;
 * only the attribute-name listing converts its result, copying the session's enumeration into a
 * new list.
 */
package com.ralnoro.dm.services.session.util;

import com.ralnoro.dm.services.session.spi.model.ISessionData;

import flex.messaging.FlexSession;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Wraps a FlexSession in order to allow it to be handled by the ISessionData interface
 *
 */
public class FlexSessionWrapper implements ISessionData
{
	private FlexSession _wrappedSession;
	
	public FlexSessionWrapper(FlexSession sessionToWrap)
	{
		// Rejecting null at construction lets every later method use the wrapped session without a
		// null check.
		if(sessionToWrap == null)
		{
			throw new IllegalArgumentException("sessionToWrap should not be null");
		}
		
		this._wrappedSession = sessionToWrap;
	}
	
	@Override
	public Object getAttribute(String name)
	{
		return _wrappedSession.getAttribute(name);
	}

	@Override
	public List<String> getAttributeNames()
	{
		// The list is built fresh on each call, so adding to or removing from it leaves the
		// session's attributes untouched.
		List<String> nameList = new ArrayList<String>();
		
		Enumeration<?> names = _wrappedSession.getAttributeNames();
		
		while(names.hasMoreElements())
		{
			// Each name is cast to String, so a name of any other type ends the call with
			// ClassCastException.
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
