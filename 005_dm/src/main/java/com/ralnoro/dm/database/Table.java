/*
 * Annotation carrying a table name, kept at runtime so reflection can read it.
 */
package com.ralnoro.dm.database;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    String name();
}
