/*
 * Kinds of time value for the Temporal annotation, of which TIMESTAMP is the only one.
 */
package com.ralnoro.dm.database;

public enum TemporalType {
    TIMESTAMP
}
