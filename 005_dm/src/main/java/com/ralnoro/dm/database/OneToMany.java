/*
 * Runtime-retained annotation that requires both a cascade list and a fetch type.
 */
package com.ralnoro.dm.database;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface OneToMany {

    CascadeType[] cascade();

    FetchType fetch();
}
