package com.ralnoro.dm.dao;

import com.ralnoro.dm.mdm.model.MetaModelObject;

public class OptimisticLockException extends Exception {

	private static final long serialVersionUID = 5510268525484512652L;
	/**
	 * The current version of the object as read from the database, so callers can show or merge
	 * it.
	 */
	private MetaModelObject updatedObject;

	/**
	 * Creates the exception with the default message.
	 * 
	 * @param updatedObject
	 */
	public OptimisticLockException(MetaModelObject updatedObject) {
		this("This object has been updated after it was read", updatedObject);
	}

	/**
	 * Constructor with a message
	 * @param message
	 * @param updatedObject
	 */
	public OptimisticLockException(String message, MetaModelObject updatedObject) {
		super(message);
		this.updatedObject = updatedObject;
	}

	public MetaModelObject getUpdatedObject() {
		return updatedObject;
	}
}
