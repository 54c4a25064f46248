/*
 * Stores a validity window of two dates mapped to timestamp columns and derives retirement from
 * the end date alone.
 */
package com.ralnoro.dm.mdm.model.impl;

import com.ralnoro.dm.database.Column;
import com.ralnoro.dm.database.Temporal;
import com.ralnoro.dm.database.TemporalType;
import com.ralnoro.dm.mdm.model.Retireable;
import com.ralnoro.dm.model.impl.ModelObjectImpl;

import java.util.Date;

/**
 * Delegate class to support {@link Retireable} implements classes.
 * 
 * 
 */
public abstract class RetireableModelObjectImpl extends ModelObjectImpl implements Retireable {
	
	private Date validFrom;
	
	private Date validTo;
	
	@Override
	@Column(name = "MDM_VALID_FROM_DTTM")
	@Temporal(TemporalType.TIMESTAMP)
	public Date getValidFrom() {
		return validFrom;
	}
	
	@Override
	public void setValidFrom(Date validFrom) {
		this.validFrom = validFrom;
	}
	
	@Override
	@Column(name = "MDM_VALID_TO_DTTM")
	@Temporal(TemporalType.TIMESTAMP)
	public Date getValidTo() {
		return validTo;
	}
	
	@Override
	public void setValidTo(Date expiry) {
		this.validTo = expiry;
	}
	
	@Override
	public boolean isRetired() {
		// Compared against the clock on every call, so validTo set to tomorrow turns retired
		// without any change; null validTo never retires, and validFrom is not consulted.
		return (validTo != null) && validTo.before(new Date());
	}
	
}
