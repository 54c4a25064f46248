package com.ralnoro.dm.mdm.model;

import com.ralnoro.dm.database.Column;
import com.ralnoro.dm.database.Entity;
import com.ralnoro.dm.database.Generated;
import com.ralnoro.dm.database.Id;
import com.ralnoro.dm.database.Table;
import com.ralnoro.dm.database.Temporal;
import com.ralnoro.dm.database.TemporalType;
import com.ralnoro.dm.mdm.model.impl.MetaModelObjectImpl;

import java.util.Date;

@Entity
@Table(name="MDM_LANGUAGES")
public class Language extends MetaModelObjectImpl{

	private String label;
	private String qkbLocale;
	private Character defaultFlag = 'N';
	private String isoLocale;

	/**
	 * Constructor
	 */
	public Language(){
	}

	/**
	 * Constructor
	 */
	public Language(String name){
		label=name;
	}

	public Language(String name, String qkbLocale, String isoLocale, Boolean isDefault){
		this.label=name;
		this.defaultFlag = (isDefault!=null)?isDefault?'Y':'N':null;
		this.qkbLocale=qkbLocale;
		this.setIsoLocale(isoLocale);
	}

	@Override
	@Id
	@Column(name="MDM_LANGUAGE_ID")
	public Integer getId() {
		return super.getId();
	}

	@Override
	@Column(name="MDM_LANGUAGE_NAME")
	public String getLabel() {
		return label;
	}

	@Override
	public void setLabel(String label){
		this.label=label;
	}

	@Column(name="MDM_QKB_LOCALE")
	public String getQkbLocale() {
		return qkbLocale;
	}

	public void setQkbLocale(String qkbLocale) {
		this.qkbLocale = qkbLocale;
	}

	@Column(name="MDM_ISO_LOCALE")
	public String getIsoLocale() {
		return isoLocale;
	}

	public void setIsoLocale(String isoLocale) {
		this.isoLocale = isoLocale;
	}

	@Column(name="MDM_IS_DEFAULT")
	public Character getDefaultFlag() {
		return defaultFlag;
	}

	public void setDefaultFlag(Character default_) {
		this.defaultFlag = default_;
	}

	@Override
	@Generated
	@Column(name="MDM_VALID_FROM_DTTM")
	@Temporal(TemporalType.TIMESTAMP)
	public Date getValidFrom() {
		return super.getValidFrom();
	}

	@Override
	public String toString(){
		return "Language ["+this.label+" id="+getId()+"]";
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.dm.model.impl.ModelObjectImpl#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getId() == null) ? 0 : getId().hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.dm.model.impl.ModelObjectImpl#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Language other = (Language) obj;
		if (null == getId() || null == other.getId()) {
			return false;
		} else if (!getId().equals(other.getId())){
			return false;
		}
		return true;
	}

}
