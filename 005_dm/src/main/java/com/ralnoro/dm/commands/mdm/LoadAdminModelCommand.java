/*
 * Loads the whole admin model into one AdminMetadata: data types, entity types, relationship
 * types, languages, source systems and hierarchy types, each read in the default locale. run
 * creates a new result on every call, so a repeat run replaces the previous one. The six DAOs are
 * supplied through setters and must all be set before the command executes. Any failure becomes a
 * CommandException carrying the load-model message. The partly filled result remains readable
 * through getResults.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.DataTypeDAO;
import com.ralnoro.dm.dao.mdm.EntityTypeDAO;
import com.ralnoro.dm.dao.mdm.HierarchyTypeDAO;
import com.ralnoro.dm.dao.mdm.LanguageDAO;
import com.ralnoro.dm.dao.mdm.RelationshipTypeDAO;
import com.ralnoro.dm.dao.mdm.SourceSystemDAO;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.AdminMetadata;

public class LoadAdminModelCommand extends AbstractCommand {

    private EntityTypeDAO entityTypeDao;

    private DataTypeDAO dataTypeDao;

    private RelationshipTypeDAO relationshipTypeDao;

    private LanguageDAO languageDao;

    private SourceSystemDAO sourceSystemDao;

    private HierarchyTypeDAO hierarchyTypeDao;

    /**
     * Null until run starts, and then replaced at the start of each run.
     */
    private AdminMetadata result;

    public AdminMetadata getResults() {
        return result;
    }

    /**
     * {@inheritDoc}
     */
    protected void run() throws CommandException {
        result = new AdminMetadata();

        try {
            // all objects (active and inactive) and all child-data for each
            // object found in the specified language

            result.getDataTypes().addAll(dataTypeDao.getDataTypes(getDefaultLocale()));
            // All five list calls pass the same arguments. The only difference from
            // LoadMetadataCommand is the first flag, which here is false.
            result.getEntityTypes().addAll(entityTypeDao.list(false, 0, Integer.MAX_VALUE, null, true, getDefaultLocale()));
            result.getRelationshipTypes().addAll(relationshipTypeDao.list(false, 0, Integer.MAX_VALUE, null, true, getDefaultLocale()));
            result.getLanguages().addAll(languageDao.list(false, 0, Integer.MAX_VALUE, null, true, getDefaultLocale()));
            result.getSourceSystems().addAll(sourceSystemDao.list(false, 0, Integer.MAX_VALUE, null, true, getDefaultLocale()));
            result.getHierarchyTypes().addAll(hierarchyTypeDao.list(false, 0, Integer.MAX_VALUE, null, true, getDefaultLocale()));
        } catch (Throwable th) {
            // A failure in any DAO stops the loading at that point, so the collections after it
            // stay empty.
            throw new CommandException(Messages.msgUnableToLoadModel(getDefaultLocale()), th);
        }
    }

    public void setEntityTypeDao(EntityTypeDAO entityTypeDao) {
        this.entityTypeDao = entityTypeDao;
    }

    public void setDataTypeDao(DataTypeDAO dataTypeDao) {
        this.dataTypeDao = dataTypeDao;
    }

    public void setRelationshipTypeDao(RelationshipTypeDAO relationshipTypeDao) {
        this.relationshipTypeDao = relationshipTypeDao;
    }

    public void setLanguageDao(LanguageDAO languageDao) {
        this.languageDao = languageDao;
    }

    public void setSourceSystemDao(SourceSystemDAO sourceSystemDao) {
        this.sourceSystemDao = sourceSystemDao;
    }

    public void setHierarchyTypeDao(HierarchyTypeDAO hierarchyTypeDao) {
        this.hierarchyTypeDao = hierarchyTypeDao;
    }
}
