/*
 * Fetch strategy enum used by OneToMany; LAZY is its only constant.
 */
package com.ralnoro.dm.database;

public enum FetchType {
    LAZY
}
