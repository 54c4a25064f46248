/*
 * Unchecked exception reporting a missing permission on one object, identified by type and integer
 * id; getMessage formats the three fields on each call, so setters change the reported text.
 */
package com.ralnoro.dm.services.common.exception;

/**
 * Defines an exception for service security violations.
 */
public class ServiceSecurityException extends RuntimeException {
	private static final long serialVersionUID = -1846138974146750116L;
	
	
	public ServiceSecurityException(int objectId, String objectType, String permission) {
		_objectId = objectId;
		_objectType = objectType;
		_permission = permission;
	}

	
	public int getObjectId() {
		return _objectId;
	}
	
	
	public void setObjectId(int objectId) {
		_objectId = objectId;
	}

	
	public String getObjectType() {
		return _objectType;
	}
	
	
	public void setObjectType(String objectType) {
		_objectType = objectType;
	}

	
	public String getPermission() {
		return _permission;
	}
	
	
	public void setPermission(String permission) {
		_permission = permission;
	}

	
	@Override
	public String getMessage() {
		// Example: permission read, type job, id 42 yields "User does not have 'read' permission
		// for object [type: 'job', id: 42]"; a null type or permission prints as null.
		return String.format("User does not have '%s' permission for "
				+ "object [type: '%s', id: %d]", 
				_permission, _objectType, _objectId);
	}


	private int 	_objectId;
	private String	_objectType;
	private String 	_permission;
}
