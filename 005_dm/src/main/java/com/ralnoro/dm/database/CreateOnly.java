package com.ralnoro.dm.database;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An annotation to mark columns that are set once and not updated.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface CreateOnly {

}
