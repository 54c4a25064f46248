package com.ralnoro.dm.mdm.model.instance;

import com.ralnoro.dm.mdm.model.RelAttributeType;
import com.ralnoro.dm.model.impl.ModelObjectImpl;
import com.ralnoro.dm.model.util.StringUtils;

/**
 * Defines the data transfer object for a relationship attribute that corresponds to
 * a MDM relationship attribute specification.
 */
public class RelAttributeTypeDTO extends ModelObjectImpl
{
    /** Name of the attribute. */
    private String name = "ATTRIBUTE";

    /** Identifies the relationship type. */
    private Integer relTypeId;

    /** Identifies the data type of the relationship attribute. */
    private Integer dataTypeId;

    /** Specifies the length of the attribute. */
    private Integer length;

    /** Text to be displayed on the User Interface for the attribute. */
    private String label;

    /** Text describing the attribute. */
    private String description;

    /** Expression to be used for validating a value assigned to the attribute. */
    private String constraint;

    /** Denotes whether the attribute value is read-only or not. */
    private Character readonlyFlag = 'N';

    /** Denotes whether the attribute value is encrypted or not. */
    private Character encryptedFlag = 'N';

    /**
     * Creates an instance of RelAttributeTypeDTO.
     */
    public RelAttributeTypeDTO()
    {
    }

    /**
     * Creates an instance of RelAttributeTypeDTO by copying data from RelAttributeType entity. 
     * 
     * @param attr - copy data from.
     */
    public RelAttributeTypeDTO( RelAttributeType attr )
    {
        // Copies every field from the relationship attribute, so the default name is replaced even
        // by a null.
        super();

        setId(attr.getId());
        this.name = attr.getName();
        this.relTypeId  = attr.getRelTypeId();
        this.dataTypeId = attr.getDataTypeId();
        this.length = attr.getDataTypeLength();
        this.label = attr.getLabel();
        this.description = attr.getDescription();
        this.constraint = attr.getConstraint();
        this.readonlyFlag = attr.getReadOnlyFlag();
        this.encryptedFlag = attr.getEncryptFlag();
    }

    /**
     * Returns the attribute name.
     * 
     * @return name - the attribute name
     */
    public String getName() 
    {
        return name;
    }

    /**
     * Sets the name of the attribute.
     * 
     * @param name - the attribute name
     */
    public void setName( String name )
    {
        this.name = name;
    }

    /**
     * Returns the relationship type of the attribute.
     * 
     * @return relTypeId - the relationship type id
     */
    public Integer getRelTypeId()
    {
        return relTypeId;
    }

    /**
     * Sets the relationship type id of the attribute.
     * 
     * @param typeId - the relationship type id
     */
    public void setRelTypeId(Integer typeId) {
        this.relTypeId = typeId;
    }

    /**
     * Returns the data type id of the attribute.
     * 
     * @return dataTypeId - the data type id
     */
    public Integer getDataTypeId() 
    {
        return dataTypeId;
    }

    /**
     * Sets the data type identifier of the attribute.
     * 
     * @param typeId - the data type id
     */
    public void setDataTypeId(Integer typeId) 
    {
        this.dataTypeId = typeId;
    }

    /**
     * Returns the length of the attribute.
     * 
     * @return length - the length
     */
    public Integer getLength() {
        return length;
    }

    /**
     * Sets the length of the attribute.
     * 
     * @param length - the length of the attribute
     */
    public void setLength( Integer length )
    {
        this.length = length;
    }

    /**
     * Falls back to the attribute name when the label is blank.
     */
    @Override
    public String getLabel()
    {
        return StringUtils.isBlank(label) ? name : label;
    }

    /**
     * Sets the attribute label. 
     * 
     * @param label - the label
     */
    public void setLabel( String label )
    {
        this.label = label;
    }

    /**
     * Returns the attribute description.
     * 
     * @return description - the description
     */
    public String getDescription() 
    {
        // A null description is returned as an empty string.
        return null == description ? "" : description;
    }

    /**
     * Sets the attribute description.
     * 
     * @param desc - the description
     */
    public void setDescription( String desc ) 
    {
        description = desc;
    }

    /**
     * Returns the expression to be used for validating a value assigned to the attribute.
     * 
     * @return constraint - the constraint
     */
    public String getConstraint()
    {
        return constraint;
    }

    /**
     * Sets the expression to be used for validating a value assigned to the attribute. 
     * 
     * @param cons - the constraint
     */
    public void setConstraint( String cons )
    {
        this.constraint = cons;
    }

    /**
     * Returns the character indicating whether the attribute value is read only or not. 
     * 
     * @return ReadOnlyFlag - the flag
     */
    public Character getReadOnlyFlag()
    {
        return readonlyFlag;
    }

    /**
     * Sets the character indicating whether the attribute value is read only or not.  
     * 
     * @param ro - the character flag
     */
    public void setReadOnlyFlag( Character ro )
    {
        this.readonlyFlag = ro;
    }

    /**
     * Returns whether the value of the attribute is encrypted or not.  
     * 
     * @return the encryption flag of the attribute
     */
    public Character getEncryptFlag()
    {
        return encryptedFlag;
    }

    /**
     * Sets the value of the encryption flag.  
     * 
     * @param enc - the encryption flag for applying encryption to the attribute value
     */
    public void setEncryptFlag( Character enc )
    {
        this.encryptedFlag = enc;
    }


    @Override
    public String toString()
    {
        return name + "[id="+getId() + "]";
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Hashes on id only, matching equals.
        result = prime * result + ((getId() == null) ? 0 : getId().hashCode());
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RelAttributeTypeDTO other = (RelAttributeTypeDTO) obj;
        // Equal only when both ids are non-null and match, so an id-less DTO equals only itself.
        if (null != getId() && null != other.getId()) {
            if ( ! getId().equals(other.getId()))
                return false;
        } else {
            return false;       // Entities without an id are never equal
        }

        return true;
    }
}
