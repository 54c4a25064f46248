/*
 * Persists AttributeType records through the base JDBC DAO, which reaches a persistor bound to
 * AttributeType through getPojoPersistor. No export columns are defined, so both export methods
 * return null.
 */
package com.ralnoro.dm.dao.mdm;

import com.ralnoro.dm.dao.AbstractJdbcDAO;
import com.ralnoro.dm.database.mdm.MDMPersistor;
import com.ralnoro.dm.mdm.model.AttributeType;

/**
 * An implementation of DAO for attribute types contains the logic
 * needed to fetch attributeTypes.
 *
 */
public class AttributeTypeDAO extends AbstractJdbcDAO<AttributeType> {
    /**
     * Created once per DAO instance and handed to the base DAO on each getPojoPersistor call.
     */
    private final MDMPersistor<AttributeType> attributeTypePersistor = new MDMPersistor<AttributeType>(AttributeType.class);

    @Override
    protected MDMPersistor<AttributeType> getPojoPersistor() {
        return this.attributeTypePersistor;
    }

    @Override
    public String[] getExportProperties() {
        return null;
    }

    @Override
    public String[] getExportFields(String defaultLocale) {
        return null;
    }

    @Override
    public Class<AttributeType> getPojoClass() {
        return AttributeType.class;
    }
}
