/*
 * Supplies what the JDBC base class needs to handle languages: a persistor for Language and the
 * export setup, in which four bean properties line up by position with four localized column
 * titles.
 */
package com.ralnoro.dm.dao.mdm;

import com.ralnoro.dm.dao.AbstractJdbcDAO;
import com.ralnoro.dm.database.PojoPersistor;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.Language;

/**
 * Data Access Object that supports language operations
 */
public class LanguageDAO extends AbstractJdbcDAO<Language> {

    private final PojoPersistor<Language> languagePersistor = new PojoPersistor<Language>(Language.class );

    /* (non-Javadoc)
	 * @see com.ralnoro.dm.dao.AbstractJdbcDAO#getPojoPersistor()
	 */
	@Override
	protected PojoPersistor<Language> getPojoPersistor() {
		return languagePersistor;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.dm.dao.AbstractJdbcDAO#getExportProperties()
	 */
	@Override
	public String[] getExportProperties(){
		// Kept in the same order as the titles from getExportFields: Label goes with the name
		// title, then QkbLocale, IsoLocale, and DefaultFlag with the default title.
		return new String[]{"Label","QkbLocale","IsoLocale","DefaultFlag"};
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.dm.dao.AbstractJdbcDAO#getExportFields(java.lang.String)
	 */
	@Override
	public String[] getExportFields(String defaultLocale){
		return new String[]{Messages.colName(defaultLocale),
				            Messages.colQkbLocale(defaultLocale),
				            Messages.colIsoLocale(defaultLocale),
				            Messages.colIsDefault(defaultLocale)};
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.dm.dao.AbstractJdbcDAO#getPojoClass()
	 */
	@Override
	public Class<Language> getPojoClass(){
		return Language.class;
	}
}
