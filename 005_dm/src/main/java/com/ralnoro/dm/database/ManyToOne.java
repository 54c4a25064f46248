/*
 * Runtime-retained annotation whose only element is a required cascade list.
 */
package com.ralnoro.dm.database;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ManyToOne {

    CascadeType[] cascade();
}
