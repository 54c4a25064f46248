/*
 * Retireable model object that also carries an operation sequence and a settable label.
 */
package com.ralnoro.dm.mdm.model;

public interface MetaModelObject extends Retireable{

	public Integer getOpSeq();
	public void setOpSeq(Integer opSeq);

	public void setLabel(String label);

}
