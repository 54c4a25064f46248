package com.ralnoro.dm.mdm.model;

import com.ralnoro.dm.database.CascadeType;
import com.ralnoro.dm.database.Column;
import com.ralnoro.dm.database.I18N;
import com.ralnoro.dm.database.Id;
import com.ralnoro.dm.database.JoinColumn;
import com.ralnoro.dm.database.ManyToOne;
import com.ralnoro.dm.database.Transient;
import com.ralnoro.dm.mdm.model.impl.MetaModelObjectImpl;
import com.ralnoro.dm.model.util.StringUtils;

/**
 * Base mapping for attribute definitions. A new instance starts named "ATTRIBUTE", with both flags
 * 'N' and retirement not pending, so an unsaved attribute never reports null for these.
 */
public abstract class AbstractAttributeType extends MetaModelObjectImpl {

	/** name */
	private String      name = "ATTRIBUTE";
	
	/** data type ID */
	private Integer     dataTypeId;

	/** length */
	private Integer     length;

	/** label */
	private String      label;

	/** description */
	private String      description;

	/** constraint */
	private String      constraint;

	/** read only flag */
	private Character   readonly = 'N';

	/** encrypt flag */
	private Character   encryptFlag = 'N';
	
	/** Indicates if the DataType corresponding to this attribute is pending retirement */
	private Boolean retirementPending = Boolean.FALSE;

	@Override
	@Id
	@Column(name="MDM_ATTR_ID")
	public Integer getId() {
		return super.getId();
	}

	/**
	 * Get the attribute name.  This value is stored in the "MDM_ATTR_NAME"
	 * column of the MDM_ATTRS table.
	 *
	 * @return the name of the attribute
	 */
	@Column(name="MDM_ATTR_NAME")
	public String getName() {
		return name;
	}

	/**
	 * Set the attribute name
	 * @param name the attribute name
	 * @see #getName()
	 */
	public void setName( String name ) {
		this.name = name;
	}

	/**
	 * Get the ID of the data type for the attribute.
	 * @return the ID of the data type for the attribute
	 */
	@ManyToOne( cascade=CascadeType.ALL )
	@JoinColumn(name="MDM_ATTR_DATATYPE_ID")
	@Column(name="MDM_ATTR_DATATYPE_ID")
	public Integer getDataTypeId() {
		// The many-to-one and join column annotations sit on a plain Integer ID, so callers
		// receive the ID and not a loaded data type object.
		return dataTypeId;
	}

	/**
	 * Set the attribute data type ID
	 * @param id the attribute data type ID
	 * @see #getDataTypeId()
	 */
	public void setDataTypeId( Integer id ) {
		this.dataTypeId = id;
	}

	/**
	 * Get the data type length
	 * @return the data type length
	 */
	@Column(name="MDM_ATTR_LENGTH")
	public Integer getDataTypeLength() {
		return length;
	}

	/**
	 * Set the data type length of the attribute
	 * @param length the data type length of the attribute
     * @see #getDataTypeLength()
	 */
	public void setDataTypeLength( Integer length ) {
		this.length = length;
	}

	/**
	 * Get the attribute label, falling back to the name when the label is blank
	 * @return the attribute label
	 */
	@Override
	@I18N(length=100)
    @Column(name="MDM_DEF_ATTR_LABEL")
    public String getLabel() {
        // A blank label falls back to the name. For example, with name "CITY" and label "  ", this
        // returns "CITY". A persisted label may therefore equal the name even though the label
        // field was never set.
        return StringUtils.isBlank(label) ? name : label;
    }

    @Override
    public void setLabel( String label ) {
        this.label = label;
    }
	
	/**
	 * Get the attribute description.
	 * @return the attribute description, or an empty string if none is set
	 */
	@I18N(length=100)
	@Column(name="MDM_ATTR_DESC")
	public String getDescription() {
		// Never returns null. An unset description reads as "", so callers cannot tell "unset"
		// from "set to empty" through this getter.
		return null == description ? "" : description;
	}

	/**
	 * Set the attribute description
	 * @param desc the attribute description
	 * @see #getDescription()
	 */
	public void setDescription( String desc ) {
		this.description = desc;
	}

	/**
	 * Get the constraint for the attribute.
	 * @return the attribute constraint
	 */
	@Column(name="MDM_ATTR_CONSTRAINT")
	public String getConstraint() {
		return constraint;
	}

	/**
	 * Set the attribute constraint
	 * @param constraint the attribute constraint
	 * @see #getConstraint()
	 */
	public void setConstraint( String constraint ) {
		this.constraint = constraint;
	}

	/**
	 * Get the read only flag for the metadata attribute.
	 * 
	 * @return 'Y' if the metadata attribute is readonly, 'N' if not
	 */
	@Column(name="MDM_READONLY_FLAG")
	public Character getReadOnlyFlag() {
		return readonly;
	}

	/**
	 * Set the read only flag for the metadata attribute
	 * @param readonly 'Y' if the metadata attribute is readonly, 'N' if not
	 * @see #getReadOnlyFlag()
	 */
	public void setReadOnlyFlag( Character readonly ) {
		this.readonly = readonly;
	}

	/**
	 * Get the encrypt flag for the metadata attribute.  This can be 
	 * used to signal if the data for a particular attribute of a metadata
	 * entity should be encrypted in the database.
	 * @return 'Y' if the attribute data should be encrypted, 'N' otherwise
	 */
	@Column(name="MDM_ENCRYPT_FLAG")
	public Character getEncryptFlag() {
		return encryptFlag;
	}

	/**
	 * Set the encrypt flag for the attribute
	 * @param encrypt 'Y' if the attribute should be encrypted, 'N' if not
	 * @see #getEncryptFlag()
	 */
	public void setEncryptFlag( Character encrypt ) {
		this.encryptFlag = encrypt;
	}

	/**
	 * Get flag for allowing retirement of attribute type
	 * @return Boolean
	 */
	@Transient
	public Boolean getRetirementPending() {
		// Not persisted, so it resets to FALSE on every load. The setter accepts null, which then
		// comes back from here as null.
		return this.retirementPending;	
	}
	
	/**
	 * Set flag for allowing retirement of attribute type
	 * @param value Boolean
	 */
	public void setRetirementPending(Boolean value){
		this.retirementPending = value;
	}

}
