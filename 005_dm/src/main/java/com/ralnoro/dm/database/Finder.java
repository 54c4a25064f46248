package com.ralnoro.dm.database;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An annotation marking a property as a finder property.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Finder {

}
