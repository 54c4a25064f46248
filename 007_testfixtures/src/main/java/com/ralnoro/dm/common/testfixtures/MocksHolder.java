/*
 * Hands out mocks in the order they were added. next removes the first one and remembers it as
 * current, and on an empty holder it throws.
 */
package com.ralnoro.dm.common.testfixtures;

import java.util.ArrayList;
import java.util.List;

public class MocksHolder<T>{
	
	private List<T> _mocks = new ArrayList<T>();
	
	private T _current;
	
	public void add(T mock)
	{
		_mocks.add(mock);
	}
	public T next()
	{
		_current = _mocks.remove(0);
		return _current;
	}
	public T current()
	{
		return _current;
	}
}
