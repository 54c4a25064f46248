/*
 * A DMServerException subtype that adds nothing but a fixed serialization id, so callers can catch
 * it separately.
 */
package com.ralnoro.dm.dao;

import com.ralnoro.dm.dms.DMServerException;

public class InterceptedByRemediationException extends DMServerException {

	private static final long serialVersionUID = -1L;
}
