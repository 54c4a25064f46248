package com.ralnoro.dm.common.testfixtures;

/**
 * A test on a single object.
 */
interface UnaryPredicate {

	/**
	 * Returns true when the given object passes the test.
	 */
	public boolean execute(Object obj);
}
