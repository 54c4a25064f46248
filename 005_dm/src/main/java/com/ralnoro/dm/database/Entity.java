/*
 * Runtime class marker that PojoPersistor requires, along with Table, before mapping a class.
 */
package com.ralnoro.dm.database;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Entity {
}
