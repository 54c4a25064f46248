/*
 * Assembles one AdminMetadata snapshot by copying the full lists of seven kinds of model metadata
 * from seven injected DAOs into its collections. run creates a fresh snapshot each time and fills
 * it in a fixed order: data types, entity types, relationship types, languages, source systems,
 * hierarchy types, entity type sources. Six of the loads use the DAOs' list call with the same
 * arguments, while data types come from getDataTypes with only the locale. getResults returns null
 * until run has been called.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.DataTypeDAO;
import com.ralnoro.dm.dao.mdm.EntityTypeDAO;
import com.ralnoro.dm.dao.mdm.EntityTypeSourceDAO;
import com.ralnoro.dm.dao.mdm.HierarchyTypeDAO;
import com.ralnoro.dm.dao.mdm.LanguageDAO;
import com.ralnoro.dm.dao.mdm.RelationshipTypeDAO;
import com.ralnoro.dm.dao.mdm.SourceSystemDAO;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.AdminMetadata;

/**
 * Loads the admin model metadata: data types, entity types, relationship
 * types, languages, source systems, hierarchy types and entity type sources.
 * 
 */
public class LoadAdminModelCommand extends AbstractCommand {

    private EntityTypeDAO entityTypeDao;
    private DataTypeDAO dataTypeDao;
    private RelationshipTypeDAO relationshipTypeDao;
    private LanguageDAO languageDao;
    private SourceSystemDAO sourceSystemDao;
    private HierarchyTypeDAO hierarchyTypeDao;
    private EntityTypeSourceDAO entityTypeSourceDao;
    private AdminMetadata result;

    /**
     * @return the result
     */
    public AdminMetadata getResults() {
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dm.commands.AbstractCommand#run()
     */
    @Override
    protected void run() throws CommandException {
        // The snapshot is assigned before loading begins. If a later load fails, the field still
        // holds the collections filled so far, even though run throws.
        result = new AdminMetadata();
        try {
            result.getDataTypes().addAll(
                    dataTypeDao.getDataTypes(getDefaultLocale()));
            // Every list call here passes 0 and Integer.MAX_VALUE as its numeric arguments. Unlike
            // in LoadEntityTypesMetadataCommand, the first flag is false for entity types.
            result.getEntityTypes().addAll(
                    entityTypeDao.list(false, 0, Integer.MAX_VALUE, null, true,
                            getDefaultLocale()));
            result.getRelationshipTypes().addAll(
                    relationshipTypeDao.list(false, 0, Integer.MAX_VALUE, null,
                            true, getDefaultLocale()));
            result.getLanguages().addAll(
                    languageDao.list(false, 0, Integer.MAX_VALUE, null, true,
                            getDefaultLocale()));
            result.getSourceSystems().addAll(
                    sourceSystemDao.list(false, 0, Integer.MAX_VALUE, null,
                            true, getDefaultLocale()));
            result.getHierarchyTypes().addAll(
                    hierarchyTypeDao.list(false, 0, Integer.MAX_VALUE, null,
                            true, getDefaultLocale()));
            result.getEntityTypeSources().addAll(
                    entityTypeSourceDao.list(false, 0, Integer.MAX_VALUE, null,
                            true, getDefaultLocale()));
        } catch (Throwable th) {
            // Any failure is reported with the generic unable-to-load-model message and keeps the
            // original as cause. This includes a null DAO left by a setter that was never called.
            throw new CommandException(
                    Messages.msgUnableToLoadModel(getDefaultLocale()), th);
        }
    }

    /**
     * @param entityTypeDao the entityTypeDao to set
     */
    public void setEntityTypeDao(EntityTypeDAO entityTypeDao) {
        // run reads all seven DAOs, so every setter must be called before running.
        this.entityTypeDao = entityTypeDao;
    }

    /**
     * @param dataTypeDao the dataTypeDao to set
     */
    public void setDataTypeDao(DataTypeDAO dataTypeDao) {
        this.dataTypeDao = dataTypeDao;
    }

    /**
     * @param relationshipTypeDao the relationshipTypeDao to set
     */
    public void setRelationshipTypeDao(RelationshipTypeDAO relationshipTypeDao) {
        this.relationshipTypeDao = relationshipTypeDao;
    }

    /**
     * @param languageDao the languageDao to set
     */
    public void setLanguageDao(LanguageDAO languageDao) {
        this.languageDao = languageDao;
    }

    /**
     * @param sourceSystemDao the sourceSystemDao to set
     */
    public void setSourceSystemDao(SourceSystemDAO sourceSystemDao) {
        this.sourceSystemDao = sourceSystemDao;
    }

    /**
     * @param hierarchyTypeDao the hierarchyTypeDao to set
     */
    public void setHierarchyTypeDao(HierarchyTypeDAO hierarchyTypeDao) {
        this.hierarchyTypeDao = hierarchyTypeDao;
    }

    /**
     * @param entityTypeSourceDao the entityTypeSourceDao to set
     */
    public void setEntityTypeSourceDao(EntityTypeSourceDAO entityTypeSourceDao) {
        this.entityTypeSourceDao = entityTypeSourceDao;
    }

}
