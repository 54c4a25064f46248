package com.ralnoro.dm.mdm.tools;

/**
 * A column of a generated job: its name, the DM server data type, the model data type, the
 * length and the encryption flag ("Y" or "N"). Attributes sort by name, ignoring case, as
 * column names do.
 */
public class Attr implements Comparable<Attr> {

    private final String name;
    private final String dataType;
    private final String modelType;
    /**
     * A plain int, so an unset length is 0.
     */
    private final int length;
    private final String encryptFlag;

    /**
     * The name must not be null, since compareTo compares names directly.
     */
    public Attr(String name, String dataType, String modelType, int length, String encryptFlag) {
        this.name = name;
        this.dataType = dataType;
        this.modelType = modelType;
        this.length = length;
        this.encryptFlag = encryptFlag;
    }

    public String getName() {
        return name;
    }

    public String getDataType() {
        return dataType;
    }

    public String getModelType() {
        return modelType;
    }

    public int getLength() {
        return length;
    }

    public String getEncryptFlag() {
        return encryptFlag;
    }

    @Override
    public int compareTo(Attr other) {
        // Names that differ only in case compare as 0, so a TreeSet keeps just one of "Name" and
        // "NAME".
        return String.CASE_INSENSITIVE_ORDER.compare(name, other.name);
    }
}
