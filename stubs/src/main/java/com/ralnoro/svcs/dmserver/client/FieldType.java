// Stand-in for the DM server client's field type enum.
package com.ralnoro.svcs.dmserver.client;

/**
 * Type of a data job field. The server's name for each type is the constant's name.
 */
public enum FieldType {
    STRING, INTEGER, DATE, BOOLEAN, REAL;

    public String getDMServerEnumValue() {
        return name();
    }

    /**
     * @return the type the server calls {@code value}, or null when there is none
     */
    public static FieldType fromDMServerEnumValue(String value) {
        for (FieldType type : values()) {
            if (type.getDMServerEnumValue().equals(value)) {
                return type;
            }
        }
        return null;
    }
}
