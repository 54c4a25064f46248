/*
 * Enum of cascade options, with ALL as its only constant.
 */
package com.ralnoro.dm.database;

public enum CascadeType {
    ALL
}
