package com.ralnoro.dm.database;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An annotation specifying that a field should be persisted as a large object to a
 * database-supported large object type
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Lob {

}
