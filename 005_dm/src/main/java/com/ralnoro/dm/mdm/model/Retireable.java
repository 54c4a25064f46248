/*
 * Model object with a validity window made of from and to dates, plus a retired check.
 */
package com.ralnoro.dm.mdm.model;

import com.ralnoro.dm.model.ModelObject;

import java.util.Date;

public interface Retireable extends ModelObject{

	public Date getValidFrom();

	public void setValidFrom(Date date);

	public Date getValidTo();

	public void setValidTo(Date date);

	public boolean isRetired();

}
