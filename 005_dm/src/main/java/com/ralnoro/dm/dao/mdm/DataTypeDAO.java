package com.ralnoro.dm.dao.mdm;

import com.ralnoro.dm.dao.AbstractJdbcDAO;
import com.ralnoro.dm.database.PojoPersistor;
import com.ralnoro.dm.mdm.model.DataType;
import com.ralnoro.dm.mdm.model.FieldType;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;

/**
 * The DataTypeDAO Class
 * 
 * Provides the data access methods associated with MDM DataTypes
 */
public class DataTypeDAO extends AbstractJdbcDAO<DataType> {

    /**
     * Lazily loaded cache; it stays null until the first call to getDataTypes.
     */
    List<DataType> dataTypes = null;

    private final PojoPersistor<DataType> dataTypePersistor = new PojoPersistor<DataType>(
            DataType.class);

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dm.dao.AbstractJdbcDAO#getPojoPersistor()
     */
    @Override
    protected PojoPersistor<DataType> getPojoPersistor() {
        return this.dataTypePersistor;
    }

    /**
     * This is a little bit of a hack. Since the list of data type is fixed, the DAO will cache the list on first
     * use, copying each id onto its FieldType, and then will just return the cached list
     * 
     * @throws InvocationTargetException
     */
    public synchronized List<DataType> getDataTypes(String locale) throws InvocationTargetException {

        // The list is loaded once, under the method lock, and is never refreshed afterwards, so
        // the locale of the first call decides the labels for every later caller.
        if (null == this.dataTypes) {
            this.dataTypes = list(true, 0, Integer.MAX_VALUE, null, true, locale);

            for (DataType type : this.dataTypes) {
                // Each datatype name must match a FieldType constant, otherwise valueOf throws.
                // The id is written onto that shared constant.
                final FieldType field = FieldType.valueOf(type.getDatatype());
                field.setId(type.getId());
            }
        }

        return Collections.unmodifiableList(this.dataTypes);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dm.dao.AbstractJdbcDAO#getExportProperties()
     */
    @Override
    public String[] getExportProperties() {

        // Property names and export headers are the same fixed names, so this simply reuses
        // getExportFields.
        return getExportFields(null);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dm.dao.AbstractJdbcDAO#getExportFields()
     */
    @Override
    public String[] getExportFields(String defaultLocale) {
        return new String[] { "Datatype", "DbDatatype", "Label" };
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dm.dao.AbstractJdbcDAO#getPojoClass()
     */
    @Override
    public Class<DataType> getPojoClass() {
        return DataType.class;
    }
}
