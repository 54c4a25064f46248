/*
 * Carries one default, the group threshold for the relationship diagram; it reads 0 until set, as
 * an int field starts at zero.
 */
package com.ralnoro.dm.mdm.model.instance;

/**
 * PreferenceDefaults holds the default preference values.
 */
public class PreferenceDefaults
{
    /*
     * Relationship Diagram
     */

    private int relationshipDiagramGroupThresholdDefault;

    public int getRelationshipDiagramGroupThresholdDefault()
    {
        return relationshipDiagramGroupThresholdDefault;
    }

    public void setRelationshipDiagramGroupThresholdDefault( int value )
    {
        this.relationshipDiagramGroupThresholdDefault = value;
    }

}
