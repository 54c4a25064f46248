/*
 * Annotation, readable by reflection at runtime, that tags an element with a TemporalType.
 */
package com.ralnoro.dm.database;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Temporal {
    TemporalType value();
}
