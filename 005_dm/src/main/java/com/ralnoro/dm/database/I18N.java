package com.ralnoro.dm.database;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Length is used as the nvarchar size of each per-locale column added by getI18NEvolutionSql.
 */
@Retention(RetentionPolicy.RUNTIME)
/**
 * An annotation to mark translated columns
 */
public @interface I18N {
    int length();

}
