package com.ralnoro.dm.dao;

import com.ralnoro.dm.mdm.model.MetaModelObject;

public class PartialSaveException extends OptimisticLockException {

	private static final long serialVersionUID = 7695979922041654048L;
	
	/** Reasons why a save was only partially done **/
	public static enum REASON {ENTITYTYPE_IN_USE, ASSOCIATIONS_IN_USE};
	/**
	 * Stays null when the instance was built with the message constructor.
	 */
	REASON reason;
	
	public PartialSaveException(REASON aReason, MetaModelObject updatedObject) {
		// The enum constant's name becomes the exception message.
		super(aReason.toString(), updatedObject);
		reason = aReason;
	}
	
	/**
	 * Constructor with a message
	 * @param message
	 * @param updatedObject
	 */
	public PartialSaveException(String message, MetaModelObject updatedObject) {
		super(message, updatedObject);
	}
	
	/**
	 * The reason associated with the save exception
	 * @return the reason, or null if created with a message
	 */
	public REASON getReason() {
		return reason;
	}
	

}
