/*
 * Gives the base JDBC DAO what it needs to store and export Language objects: a persistor, the
 * Language class, and matching lists of export properties and localized column headers.
 */
package com.ralnoro.dm.dao.mdm;

import com.ralnoro.dm.dao.AbstractJdbcDAO;
import com.ralnoro.dm.database.mdm.MDMPersistor;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.Language;

/**
 * Contains the business logic used to manipulate languages on the database.
 *
 */
public class LanguageDAO extends AbstractJdbcDAO<Language> {

    private final MDMPersistor<Language> languagePersistor = 
    		new MDMPersistor<Language>(Language.class);

    @Override
    protected MDMPersistor<Language> getPojoPersistor() {
        return this.languagePersistor;
    }

    @Override
    public String[] getExportProperties() {
        // Each property lines up with the header at the same index in getExportFields, so both
        // arrays must keep the same length and order.
        return new String[]{"Label", "IsoLocale", "QkbLocale", "DefaultFlag", "ValidFrom", "ValidTo"}; //$NON-NLS-1$
    }

    @Override
    public String[] getExportFields(String defaultLocale) {
        return new String[]{Messages.colDisplayName(defaultLocale), Messages.colIsoLocale(defaultLocale),
                Messages.colQkbLocale(defaultLocale), Messages.colIsDefault(defaultLocale),
                Messages.colValidFrom(defaultLocale), Messages.colValidTo(defaultLocale)};
    }

    @Override
    public Class<Language> getPojoClass() {
        return Language.class;
    }

}
