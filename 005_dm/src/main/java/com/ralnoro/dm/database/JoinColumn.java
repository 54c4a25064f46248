/*
 * Runtime-retained annotation carrying one required column name.
 */
package com.ralnoro.dm.database;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface JoinColumn {
    String name();
}
