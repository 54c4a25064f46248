/*
 * Loads the data type rows once, caches them, and copies each row's id into the FieldType value
 * named by its datatype column, so FieldType carries database ids after the first load.
 */
package com.ralnoro.dm.dao.mdm;

import com.ralnoro.dm.dao.AbstractJdbcDAO;
import com.ralnoro.dm.database.mdm.MDMPersistor;
import com.ralnoro.dm.mdm.model.DataType;
import com.ralnoro.dm.mdm.model.FieldType;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;

public class DataTypeDAO extends AbstractJdbcDAO<DataType> {

	/**
	 * Null until the first getDataTypes call; later locales do not reload it.
	 */
	List<DataType> dataTypes = null;
	private final MDMPersistor<DataType> dataTypePersistor= new MDMPersistor<DataType>(DataType.class);
	
	@Override
	protected MDMPersistor<DataType> getPojoPersistor() {
		return dataTypePersistor;
	}
	
	/**
	 * Synchronized so a single caller performs the load and the id copying. It reads all active
	 * rows from index 0 with no sort property, using the first caller's locale.
	 */
	public synchronized List<DataType> getDataTypes(String locale) throws InvocationTargetException {
		if (null == dataTypes) {
			dataTypes = list(true, 0, Integer.MAX_VALUE, null, true, locale);
			
			for (DataType type : dataTypes) {
				FieldType field = FieldType.valueOf(type.getDatatype());
				field.setId(type.getId());
			}
		}

		return Collections.unmodifiableList(dataTypes);
	}

	@Override
	public String[] getExportProperties() {
		return getExportFields(null);
	}

	@Override
	public String[] getExportFields(String defaultLocale) {
		return new String[] { "Datatype", "DbDatatype", "Label" };
	}

	@Override
	public Class<DataType> getPojoClass() {
		return DataType.class;
	}
}
