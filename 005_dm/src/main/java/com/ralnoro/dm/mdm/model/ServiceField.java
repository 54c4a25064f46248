package com.ralnoro.dm.mdm.model;

/**
 * Describe service field. Service may have many input and output fields. Both are described using this interface.
 */
public interface ServiceField {

    /**
     * Read-only view of a service field; Mutable adds setters.
     */
    public String getFieldName();

    public FieldType getFieldType();

    public int getFieldLength();

    /**
     * Writable variant used when building field definitions.
     */
    public interface Mutable extends ServiceField {

        public void setFieldName(String name);

        public void setFieldType(FieldType type);

        public void setFieldLength(int len);
    }

}
