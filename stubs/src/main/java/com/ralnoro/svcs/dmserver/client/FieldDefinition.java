// Stand-in for the DM server client's field definition: name, type and length of a data job field.
package com.ralnoro.svcs.dmserver.client;

import java.io.Serializable;

/**
 * One input or output field of a data job.
 */
public class FieldDefinition implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private FieldType type;
    private int length;

    public FieldDefinition() {
    }

    public FieldDefinition(String name, FieldType type, int length) {
        this.name = name;
        this.type = type;
        this.length = length;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public FieldType getType() {
        return type;
    }

    public int getLength() {
        return length;
    }
}
