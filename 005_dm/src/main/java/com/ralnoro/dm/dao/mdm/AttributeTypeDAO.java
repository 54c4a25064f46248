/*
 * Supplies the generic JDBC DAO base with what it needs for AttributeType records: a PojoPersistor
 * bound to AttributeType and the AttributeType class. It adds no queries of its own.
 */
package com.ralnoro.dm.dao.mdm;

import com.ralnoro.dm.dao.AbstractJdbcDAO;
import com.ralnoro.dm.database.PojoPersistor;
import com.ralnoro.dm.mdm.model.AttributeType;

/**
 * The AttributeTypeDAO Class
 *
 * Provides the data access methods associated with MDM AttributeTypes
 */

public class AttributeTypeDAO extends AbstractJdbcDAO<AttributeType> {

    /**
     * A single persistor per DAO instance; getPojoPersistor hands this same object to the base
     * class on every call.
     */
    private final PojoPersistor<AttributeType> attributeTypePersistor = new PojoPersistor<AttributeType>(
            AttributeType.class);

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dm.dao.AbstractJdbcDAO#getPojoPersistor()
     */
    @Override
    protected PojoPersistor<AttributeType> getPojoPersistor() {
        return this.attributeTypePersistor;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dm.dao.AbstractJdbcDAO#getExportProperties()
     */
    @Override
    public String[] getExportProperties() {
        // Returns null rather than an empty array, and getExportFields does the same, so this DAO
        // defines no export columns.
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dm.dao.AbstractJdbcDAO#getExportFields()
     */
    @Override
    public String[] getExportFields(String defaultLocale) {
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dm.dao.AbstractJdbcDAO#getPojoClass()
     */
    @Override
    public Class<AttributeType> getPojoClass() {
        return AttributeType.class;
    }

}
