/*
 * Marker annotation without members, whose runtime retention lets code find it by reflection.
 */
package com.ralnoro.dm.database;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Version {
}
