/*
 * Ties RelAttributeType to the generic JDBC DAO base by supplying its class and one MDMPersistor
 * created with the DAO; both export methods return null rather than arrays.
 */
package com.ralnoro.dm.dao.mdm;

import com.ralnoro.dm.dao.AbstractJdbcDAO;
import com.ralnoro.dm.database.mdm.MDMPersistor;
import com.ralnoro.dm.mdm.model.RelAttributeType;

public class RelAttributeTypeDAO extends AbstractJdbcDAO<RelAttributeType>{

    private final MDMPersistor<RelAttributeType> attributeTypePersistor
            = new MDMPersistor<RelAttributeType>(RelAttributeType.class);

    @Override
    protected MDMPersistor<RelAttributeType> getPojoPersistor() {
        return attributeTypePersistor;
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
    public Class<RelAttributeType> getPojoClass() {
        return RelAttributeType.class;

    }

}
