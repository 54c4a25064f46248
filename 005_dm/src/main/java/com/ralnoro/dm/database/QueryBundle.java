package com.ralnoro.dm.database;

import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Data class for SQL String and parameters.
 */
public class QueryBundle {
    private String sql;

    private MapSqlParameterSource params;

    /**
     * For DML (insert, update, delete) statements that generate key value(s)
     * the keyNames will contain the names of the columns which will be
     * populated with key values.  keyNames will be empty for statements
     * that do not generate keys.
     */
    private List<String> keyNames = new ArrayList<String>();

    /**
     * The list of properties that are obtained after the corresponding
     * statement is invoked.
     */
    private List<String> generatedProperties;

    /**
     * Default constructor to initialize with empty values.
     */
    public QueryBundle() {
        this.params = new MapSqlParameterSource();
        this.generatedProperties = new ArrayList<String>();
    }

    public void setSql( String aString ) {
        this.sql = aString;
    }
    
    public String getSql() {
        return this.sql;
    }

    public void addParam( String propertyName, Object value, int type ) {
        this.params.addValue(propertyName, value, type);
    }

    void setParams( MapSqlParameterSource someParams ) {
        this.params = someParams;
    }

    public MapSqlParameterSource getParams() {
        return this.params;
    }

    /**
     * Replaces rather than clears the source, so an instance obtained earlier from getParams keeps
     * its old values.
     */
    public void resetParams() {
        this.params = new MapSqlParameterSource();
    }

    void addKeyName( String aColumnName ) {
        keyNames.add(aColumnName);
    }

    /**
     * The given list is kept as is, so later changes to it show up in getKeyNames and
     * asKeyNameArray.
     */
    void setKeyNames( List<String> someNames ) {
        this.keyNames = someNames;
    }

    public List<String> getKeyNames() {
        return this.keyNames;
    }
    
    /**
     * Gives one entry per key column, in insertion order; an empty array when the statement
     * generates no keys.
     */
    public String[] asKeyNameArray() {
        return this.keyNames.toArray(new String[keyNames.size()]);
    }

    /**
     * Becomes true only after at least one property is added; a null list set through
     * setGeneratedProperties would throw here.
     */
    public boolean hasGeneratedValues() {
        return !this.generatedProperties.isEmpty();
    }

    public void addGeneratedProperty( String propertyName ) {
        generatedProperties.add(propertyName);
    }

    public void setGeneratedProperties( List<String> someProperties )  {
        this.generatedProperties = someProperties;
    }

    public List<String> getGeneratedProperties() {
        return this.generatedProperties;
    }

}
