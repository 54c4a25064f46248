package com.ralnoro.dm.mdm.model.impl;

import com.ralnoro.dm.database.Column;
import com.ralnoro.dm.database.Generated;
import com.ralnoro.dm.database.Version;
import com.ralnoro.dm.mdm.model.MetaModelObject;

public abstract class MetaModelObjectImpl extends RetireableModelObjectImpl
		implements MetaModelObject {

	private Integer opSeq = 0;

	public MetaModelObjectImpl() {
		super();
	}

	@Override
	@Version
	@Generated
	@Column(name = "MDM_OPSEQ")
	public Integer getOpSeq() {
		return opSeq;
	}

	@Override
	public void setOpSeq(Integer opSeq) {
		this.opSeq = opSeq;
	}

}
