package com.ralnoro.dm.mdm.server;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.commands.mdm.AddRelationshipsCommand;
import com.ralnoro.dm.commands.mdm.CreateRemediationCommand;
import com.ralnoro.dm.commands.mdm.ExportCommand;
import com.ralnoro.dm.commands.mdm.ExportModelCommand;
import com.ralnoro.dm.commands.mdm.GenerateEntityTypeJobsCommand;
import com.ralnoro.dm.commands.mdm.GenerateUICommand;
import com.ralnoro.dm.commands.mdm.GetClusterContributorsCommand;
import com.ralnoro.dm.commands.mdm.GetEntityCommand;
import com.ralnoro.dm.commands.mdm.GetGroupsCommand;
import com.ralnoro.dm.commands.mdm.GetJobsCommand;
import com.ralnoro.dm.commands.mdm.GetRelatedEntitiesCommand;
import com.ralnoro.dm.commands.mdm.GetRemediationCommand;
import com.ralnoro.dm.commands.mdm.GetRemediationUsersCommand;
import com.ralnoro.dm.commands.mdm.GetToolParametersCommand;
import com.ralnoro.dm.commands.mdm.GetToolPreviewInputOutputCommand;
import com.ralnoro.dm.commands.mdm.ImportModelCommand;
import com.ralnoro.dm.commands.mdm.LoadAdminModelCommand;
import com.ralnoro.dm.commands.mdm.LoadMetadataCommand;
import com.ralnoro.dm.commands.mdm.MoveClusterCommand;
import com.ralnoro.dm.commands.mdm.PreviewImportCommand;
import com.ralnoro.dm.commands.mdm.PublishEntityTypeCommand;
import com.ralnoro.dm.commands.mdm.QueryAuditTrailCommand;
import com.ralnoro.dm.commands.mdm.ReadRemediationCommand;
import com.ralnoro.dm.commands.mdm.RenameHierarchyCommand;
import com.ralnoro.dm.commands.mdm.RetireModelCommand;
import com.ralnoro.dm.commands.mdm.RetireRelationshipsCommand;
import com.ralnoro.dm.commands.mdm.RevertMoveCommand;
import com.ralnoro.dm.commands.mdm.RunToolCommand;
import com.ralnoro.dm.commands.mdm.SaveModelCommand;
import com.ralnoro.dm.commands.mdm.SearchEntityCommand;
import com.ralnoro.dm.commands.mdm.SearchHierarchyCommand;
import com.ralnoro.dm.commands.mdm.WriteRemediationCommand;
import com.ralnoro.dm.common.server.AbstractRemotingService;
import com.ralnoro.dm.dao.OptimisticLockException;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.AbstractToolResult;
import com.ralnoro.dm.mdm.model.AdminMetadata;
import com.ralnoro.dm.mdm.model.AuditEntry;
import com.ralnoro.dm.mdm.model.DMSJob;
import com.ralnoro.dm.mdm.model.EntityJobs;
import com.ralnoro.dm.mdm.model.EntitySearchCriteria;
import com.ralnoro.dm.mdm.model.EntityType;
import com.ralnoro.dm.mdm.model.Hierarchy;
import com.ralnoro.dm.mdm.model.HierarchySearchCriteria;
import com.ralnoro.dm.mdm.model.MetaModelObject;
import com.ralnoro.dm.mdm.model.ModelResult;
import com.ralnoro.dm.mdm.model.PagingCriteria;
import com.ralnoro.dm.mdm.model.Record;
import com.ralnoro.dm.mdm.model.RelationshipSearchCriteria;
import com.ralnoro.dm.mdm.model.Retireable;
import com.ralnoro.dm.mdm.model.StringEntry;
import com.ralnoro.dm.mdm.model.ToolPreviewParameters;
import com.ralnoro.dm.mdm.model.impl.RecordImpl;
import com.ralnoro.dm.mdm.model.impl.RetireableModelObjectImpl;
import com.ralnoro.dm.mdm.model.instance.ClusterPairDTO;
import com.ralnoro.dm.mdm.model.instance.EntityTypeDTO;
import com.ralnoro.dm.mdm.model.instance.Metadata;
import com.ralnoro.dm.mdm.model.instance.RelatedEntitiesDTO;
import com.ralnoro.dm.mdm.model.instance.RelationshipTypeDTO;
import com.ralnoro.dm.mdm.model.instance.RetireRelationshipDTO;
import com.ralnoro.dm.mdm.model.instance.ToolDTO;
import com.ralnoro.dm.mdm.tools.JobGenerator;
import com.ralnoro.dm.mdm.tools.MetHandler;
import com.ralnoro.dm.model.ModelObject;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.model.impl.ModelObjectImpl;
import com.ralnoro.dm.model.util.Pair;
import com.ralnoro.dm.model.util.Slice;
import com.ralnoro.dm.model.util.StringUtils;
import com.ralnoro.dm.remediation.model.RemediationApplication;
import com.ralnoro.dm.remediation.model.RemediationTask;
import com.ralnoro.dm.remediation.model.RemediationUser;
import com.ralnoro.dm.services.common.exception.RemotableException;
import com.ralnoro.framework.commons.holders.LocaleHolder;
import com.ralnoro.services.connection.PasswordCredential;
import com.ralnoro.svcs.authentication.helper.PasswordRecoveryUtil;
import com.ralnoro.svcs.identity.client.Group;
import com.ralnoro.svcs.identity.client.IdentityInformationService;

import flex.messaging.FlexContext;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The {@link MDMService} class implements the remote service interface called from the DMS flex client (ui). All
 * methods in this class are executed via the Flex miidleware.
 *
 */
public class MDMService extends AbstractRemotingService {
    /**
     * Session attribute key under which the built principal is cached.
     */
    private static final String SESSION_PRINCIPAL = "session.principal";
    /**
     * Session attribute key for the locale set by syncLocale.
     */
    private static final String SESSION_LOCALE = "sas_session_locale";

    @Autowired
    private IdentityInformationService identityInformationService;

    /**
     * Prefix of remediation keys that name an entity id.
     */
    public static final String entityKey = "entity:///";
    /**
     * Prefix of remediation keys that name a stored file, as two ';'-separated parts.
     */
    public static final String fileKey = "file:///";

    /**
     * Loads the EntityTypes from the db utilizing the {@link com.ralnoro.dm.commands.mdm.LoadAdminModelCommand}.
     *
     * @return {@link AdminMetadata}
     */
    public AdminMetadata getAdminModel() {
        AdminMetadata model = null;
        try {
            LoadAdminModelCommand cmd = (LoadAdminModelCommand) getCommand("loadAdminModelCommand");
            cmd.execute(getUser());
            model = cmd.getResults();
        } catch (CommandException ce) {
            Logger.getLogger(getClass()).log(Level.ERROR, "Error loading admin model", ce);
            throw new RemotableException(ce.getMessage(), ce);
        }
        return model;
    }

    /**
     * Loads the Metadata from the db utilizing the {@link LoadMetadataCommand}.
     *
     * @return {@link Metadata}
     */
    public Metadata getMetadata() {
        Metadata model = null;
        try {
            LoadMetadataCommand cmd = (LoadMetadataCommand) getCommand("loadMetadataCommand");
            cmd.execute(getUser());
            model = cmd.getResults();
        } catch (CommandException ce) {
            Logger.getLogger(getClass()).log(Level.ERROR, "Error loading instance model", ce);
            throw new RemotableException(ce.getMessage(), ce);
        }
        return model;
    }

    /**
     * Searches for third / party records in the db utilizing the {@link SearchEntityCommand}.
     *
     * @param criteria the search criteria
     * @return collection of {@link Record}s
     */
    public List<Record> searchEntity(EntitySearchCriteria criteria) {
        try {
            SearchEntityCommand cmd = (SearchEntityCommand) getCommand("searchEntityCommand");
            cmd.execute(getUser(), criteria);

            List<Record> results = cmd.getResults();

            return results;
        } catch (CommandException ce) {
            Logger.getLogger(getClass()).log(Level.ERROR, "Error performing search", ce);
            throw new RemotableException(ce.getMessage(), ce);
        }
    }

    /**
     * Searches for third / party hierarchies in the db utilizing the {@link SearchHierarchyCommand}.
     *
     * @param criteria the search criteria
     * @return collection of {@link Hierarchy}s
     */
    public List<Hierarchy> searchHierarchy(HierarchySearchCriteria criteria) {
        List<Hierarchy> results = new ArrayList<Hierarchy>();
        try {
            SearchHierarchyCommand cmd = (SearchHierarchyCommand) getCommand("searchHierarchyCommand");
            cmd.execute(getUser(), criteria);

            results = cmd.getResults();
        } catch (CommandException ce) {
            Logger.getLogger(getClass()).log(Level.ERROR, "Error performing search", ce);
            throw new RemotableException(ce.getMessage(), ce);
        }
        return results;
    }

    /**
     * Renames the hierarchy denoted by the given cluster id and hierarchy type id using the {@link RenameHierarchyCommand}.
     *
     * @param clusterId       the cluster id
     * @param hierarchyTypeId the hierarchy type id
     * @param newName         the new name of the hierarchy
     * @param newDescription  the new hierarchy description
     * @return {@link Boolean}
     */
    public Boolean renameHierarchy(int clusterId, int hierarchyTypeId, String newName, String newDescription) {
        try {
            RenameHierarchyCommand cmd = (RenameHierarchyCommand) getCommand("renameHierarchyCommand");
            cmd.execute(getUser(), clusterId, hierarchyTypeId, newName, newDescription);
        } catch (CommandException ce) {
            Logger.getLogger(getClass()).log(Level.ERROR, "Error renaming hierarchy", ce);
            throw new RemotableException(ce.getMessage(), ce);
        }
        return Boolean.TRUE;
    }

    /**
     * Loads the specified Entity Id from the db using the {@link GetEntityCommand}.
     *
     * @param type      - the entity type
     * @param entityId  - the entity id
     * @param clusterId - the cluster id
     */
    public Record getEntityById(EntityTypeDTO type, Integer entityId, Integer clusterId) {
        try {
            GetEntityCommand cmd = (GetEntityCommand) getCommand("getEntityCommand");
            cmd.execute(getUser(), type, entityId, clusterId);

            return cmd.getResults();
        } catch (CommandException ce) {
            Logger.getLogger(getClass()).log(Level.ERROR, "Error accessing entity", ce);
            throw new RemotableException(ce.getMessage(), ce);
        }
    }

    /**
     * Retrieves the contributors to the cluster containing the specified entity id, using {@link GetClusterContributorsCommand}.
     *
     * @param type        - the entity type
     * @param entityId    - the entity id
     * @param clusterId   - the cluster id
     * @param page        - the page criteria
     * @param showRetired - flag indicating if retired records should be returned (or not!)
     * @return collection of {@link Record}s
     */
    public Slice<Record> getClusterMembers(EntityTypeDTO type, Integer entityId, Integer clusterId, PagingCriteria page,
                                           boolean showRetired) {
        // if a cluster is not defined then a cluster should exist; get the entity --
        // parnters may have the entityId but no clusterId ...
        if (clusterId == 0) {
            Record record = getEntityById(type, entityId, clusterId);
            clusterId = record.getClusterId();
        }

        try {
            GetClusterContributorsCommand cmd = (GetClusterContributorsCommand) getCommand("getClusterContributorsCommand");
            cmd.execute(getUser(), type, clusterId, showRetired);

            List<Record> rawdata = cmd.getResults();

            // page the returned data
            int size = page.getPageSize();
            // A page size of zero or less falls back to 100 rows per slice.
            if (size <= 0) {
                size = 100;
            }
            // All contributors are fetched and the page is cut in memory. The cost therefore grows
            // with cluster size, not page size.
            return new Slice<Record>(rawdata, page.getPageStart(), size);
        } catch (CommandException ce) {
            Logger.getLogger(getClass()).log(Level.ERROR, "Error accessing cluster members", ce);
            throw new RemotableException(ce.getMessage(), ce);
        }
    }

    /**
     * Moves the supplied {@link Record} ids to to specified cluster via the {@link MoveClusterCommand}.
     *
     * @param type      - the entity type
     * @param entityIds - the set of entities to be moved
     * @param clusterId - the cluster to move the entities to; 0 for none
     * @param comment   - the user identified comment describing this move
     * @return collection of {@link Record}s
     */
    public List<Record> moveRecords(EntityTypeDTO type, List<Number> entityIds, Integer clusterId, String comment) {
        List<Integer> realEntityIds = new ArrayList<Integer>();

        // Flex may deliver ids as any Number subtype, so each is narrowed to an int. Fractional
        // values are truncated.
        for (Number n : entityIds) {
            realEntityIds.add(new Integer(n.intValue()));
        }

        try {
            MoveClusterCommand cmd = (MoveClusterCommand) getCommand("moveClusterCommand");
            // A cluster id of 0 is passed on as null, meaning the records are moved to no cluster.
            if (0 == clusterId) {
                clusterId = null;
            }
            cmd.execute(getUser(), type, realEntityIds, clusterId, comment);

            return cmd.getResults();
        } catch (CommandException ce) {
            Logger.getLogger(getClass()).log(Level.ERROR, "Error moving records", ce);
            throw new RemotableException(ce.getMessage(), ce);
        }
    }

    /**
     * Reverts the supplied {@link Record} entity ids (from a MOVECLUSTER to their original cluster values) via the {@link RevertMoveCommand}.
     *
     * @param entityType the entity type
     * @param entityIds  the set of entities to move
     * @param comment    the user identified comment describing this revert
     * @return collection of {@link Record}s
     */
    public List<Record> revertMove(EntityTypeDTO entityType, List<Number> entityIds, String comment) {
        // convert the entity ids
        List<Integer> realEntityIds = new ArrayList<Integer>();
        for (Number n : entityIds) {
            realEntityIds.add(new Integer(n.intValue()));
        }

        List<Record> results = new ArrayList<Record>();
        try {
            RevertMoveCommand cmd = (RevertMoveCommand) getCommand("revertMoveCommand");
            cmd.execute(getUser(), entityType, realEntityIds, comment);
            results = cmd.getResults();
        } catch (CommandException ce) {
            Logger.getLogger(getClass()).log(Level.ERROR, "Error reverting moved records", ce);
            throw new RemotableException(ce.getMessage(), ce);
        }
        return results;
    }

    /**
     * Persists the given {@link ModelObject} using the {@link SaveModelCommand}.
     *
     * @param aModel - the {@link ModelObject} to be saved
     * @return {@link ModelObject}
     */
    public ModelObject save(ModelObject aModel) {
        // if this is obviously a 'create', clear the id -- creates don't know their id until after the creation
        if (0 == aModel.getId().intValue()) {
            aModel.setId(null);

            if (aModel instanceof MetaModelObject) {
                MetaModelObject mmo = (MetaModelObject) aModel;
                mmo.setOpSeq(null);
            }
        }

        try {
            SaveModelCommand cmd = (SaveModelCommand) getCommand("saveModelCommand");
            // The object must be a ModelObjectImpl, otherwise the cast throws ClassCastException.
            cmd.execute(getUser(), null, (ModelObjectImpl) aModel);
            return cmd.getResult();
        } catch (CommandException ce) {
            Logger.getLogger(getClass()).log(Level.ERROR, "Error during save", ce);
            throw new RemotableException(ce.getMessage(), ce);
        }
    }

    /**
     * Persists the given {@link ModelObject} using the {@link SaveModelCommand}.
     * <b>Plugin</b> version.
     *
     * @param aModel - the {@link ModelObject} to be saved
     * @param isWorkflowContext - running under Workflow context
     * @return {@link ModelObject}
     */
    public ModelObject pluginSave(ModelObject aModel, boolean isWorkflowContext) {
        // if this is obviously a 'create', clear the id -- creates don't know their id until after the creation
        if (0 == aModel.getId().intValue()) {
            aModel.setId(null);

            if (aModel instanceof MetaModelObject) {
                MetaModelObject mmo = (MetaModelObject) aModel;
                mmo.setOpSeq(null);
            }
        }

        try {
            SaveModelCommand cmd = (SaveModelCommand) getCommand("saveModelCommand");
            cmd.execute(getUser(), null, (ModelObjectImpl) aModel, isWorkflowContext);
            return cmd.getResult();
        } catch (CommandException ce) {
            Logger.getLogger(getClass()).log(Level.ERROR, "Error during save", ce);
            throw new RemotableException(ce.getMessage(), ce);
        }
    }

    /**
     * Performs retire against the given collection of {@link ModelObject}s utilizing the {@link RetireModelCommand}.
     *
     * @param models - the collection of {@link com.ralnoro.dm.model.ModelObject}s to retire
     * @return collection of {@link ModelResult}s
     */
    public <R extends Retireable> List<ModelResult> retire(List<R> models) {
        // Every model in the batch shares one effective date.
        List<ModelResult> results = new ArrayList<ModelResult>();
        Date effective = new Date();
        // Each model is retired independently. A failure is recorded in its ModelResult and does
        // not stop the rest, so this method does not throw CommandException.
        for (R r : models) {
            try {
                RetireModelCommand cmd = (RetireModelCommand) getCommand("retireModelCommand");
                cmd.execute(getUser(), (RetireableModelObjectImpl) r, effective);
                results.add(new ModelResult(r, null));
            } catch (CommandException ce) {
                // On an optimistic lock conflict, the result carries the newer object from the
                // database so the client can refresh.
                if (null != ce.getCause()
                        && ce.getCause() instanceof OptimisticLockException) {
                    results.add(new ModelResult(((OptimisticLockException) ce.getCause()).getUpdatedObject(), ce.getCause().getLocalizedMessage()));
                } else {
                    // The cause's message is preferred when present; otherwise the command's own
                    // message is used.
                    results.add(new ModelResult(r, null != ce.getCause() ? ce.getCause().getLocalizedMessage() : ce.getLocalizedMessage()));
                }
            }
        }

        return results;
    }

    /**
     * Performs exports on the supplied {@link List<? extends ModelObject>} using the {@link ExportCommand}.
     *
     * @param type       file type (ie pdf, grid etc)
     * @param format     export format (ie application/pdf etc)
     * @param values     the values to be exported
     * @param sortField  the field to sort by
     * @param descending flag specifying the sort direction
     * @param title      report title
     * @return the byte[] representation of the exported data
     */
    public byte[] export(String type, String format, List<ModelObject> values, String sortField, boolean descending, String title) {
        try {
            ExportCommand cmd = (ExportCommand) getCommand("exportCommand");
            cmd.execute(getUser(), type, format, values, sortField, descending, title, cmd.getDefaultLocale());
            return cmd.getResultsAsBytes();
        } catch (CommandException ce) {
            Logger.getLogger(getClass()).log(Level.ERROR, "Error exporting results", ce);
            throw new RemotableException(ce.getMessage(), ce);
        }
    }

    /**
     * Performs exports on the given the supplied search criteria.
     *
     * @param searchCriteria the search criteria used to query and retrieve the data to be exported
     * @param startRow       unused
     * @param endRow         unused
     * @param type           file type (ie pdf, grid etc)
     * @param format         export format (ie application/pdf etc)
     * @param values         unused
     * @param sortField      the field to sort by
     * @param descending     flag specifying the sort direction
     * @param title          report title
     * @return byte[] representation of the exported data
     */
    public byte[] exportSearch(EntitySearchCriteria searchCriteria, int startRow, int endRow, String type, String format, List<ModelObject> values, String sortField, boolean descending, String title) {
        try {
            // Search failures already surface as RemotableException from searchEntity.
            List<? extends ModelObject> results = searchEntity(searchCriteria);
            // When there is nothing to export, the method returns null rather than an empty
            // document.
            if (null == results || results.isEmpty()) {
                return null;
            }
            ExportCommand cmd = (ExportCommand) getCommand("exportCommand");
            cmd.execute(getUser(), type, format, results, sortField, descending, title, cmd.getDefaultLocale());
            return cmd.getResultsAsBytes();
        } catch (CommandException ce) {
            Logger.getLogger(getClass()).log(Level.ERROR, "Error exporting search results", ce);
            throw new RemotableException(ce.getMessage(), ce);
        }
    }

    /**
     * Performs exports on the given the supplied search criteria.
     *
     * @param searchCriteria the search criteria used to query and retrieve the data to be exported
     * @param startRow       unused
     * @param endRow         unused
     * @param type           file type (ie pdf, grid etc)
     * @param format         export format (ie application/pdf etc)
     * @param values         unused
     * @param sortField      the field to sort by
     * @param descending     flag specifying the sort direction
     * @param title          report title
     * @return byte[] representation of the exported data
     */
    public byte[] exportHierarchySearch(HierarchySearchCriteria searchCriteria, int startRow, int endRow, String type, String format, List<ModelObject> values, String sortField, boolean descending, String title) {
        try {
            List<? extends ModelObject> results = searchHierarchy(searchCriteria);
            // When there is nothing to export, the method returns null rather than an empty
            // document.
            if (null == results || results.isEmpty()) {
                return null;
            }
            ExportCommand cmd = (ExportCommand) getCommand("exportCommand");
            cmd.execute(getUser(), type, format, results, sortField, descending, title, cmd.getDefaultLocale());
            return cmd.getResultsAsBytes();
        } catch (CommandException ce) {
            Logger.getLogger(getClass()).log(Level.ERROR, "Error exporting hierarchy search results", ce);
            throw new RemotableException(ce.getMessage(), ce);
        }
    }

    /**
     * @param entityTypeDTO - the entity type
     * @param entityId      - the entity id
     * @param clusterId     - the cluster to retrieve contributors for
     * @param page          - unused
     * @param showRetired   - flag indicating if retired records should be returned (or not!)
     * @param type          file type (ie pdf, grid etc)
     * @param format        export format (ie application/pdf etc)
     * @param values        unused
     * @param sortField     the field to sort by
     * @param descending    flag specifying the sort direction
     * @param title         report title
     * @return byte[] representation of the exported data
     */
    public byte[] exportClusterMembers(EntityTypeDTO entityTypeDTO, Integer entityId, Integer clusterId, PagingCriteria page, boolean showRetired, String type, String format, List<ModelObject> values, String sortField, boolean descending, String title) {
        // if a cluster is not defined then a cluster should exist; get the entity --
        // parnters may have the entityId but no clusterId ...
        if (clusterId == 0) {
            Record record = getEntityById(entityTypeDTO, entityId, clusterId);
            clusterId = record.getClusterId();
        }

        try {
            GetClusterContributorsCommand cmd = (GetClusterContributorsCommand) getCommand("getClusterContributorsCommand");
            cmd.execute(getUser(), entityTypeDTO, clusterId, showRetired);

            // get the returned data
            List<? extends ModelObject> rawdata = cmd.getResults();
            // An empty cluster exports as null.
            if (null == rawdata || rawdata.isEmpty()) {
                return null;
            }

            ExportCommand exportCmd = (ExportCommand) getCommand("exportCommand");
            // The locale is taken from the contributors command. Both commands were given the same
            // request locale by getCommand.
            exportCmd.execute(getUser(), type, format, rawdata, sortField, descending, title, cmd.getDefaultLocale());
            return exportCmd.getResultsAsBytes();
        } catch (CommandException ce) {
            Logger.getLogger(getClass()).log(Level.ERROR, "Error exporting cluster members", ce);
            throw new RemotableException(ce.getMessage(), ce);
        }
    }

    /**
     * Performs an export of the cluster histroy audit entreies using the {@link com.ralnoro.dm.commands.mdm.QueryAuditTrailCommand}.
     *
     * @param entityType the entity type to return the audit entries for
     * @param clusterId  the cluster id to query
     * @param numDays    only records newer than this value should be returned
     * @param type       file type (ie pdf, grid etc)
     * @param format     export format (ie application/pdf etc)
     * @param sortField  the field to sort by
     * @param descending flag specifying the sort direction
     * @param title      report title
     * @return byte[] representation of the exported data
     */
    public byte[] exportClusterHistory(EntityTypeDTO entityType, Integer clusterId, Integer numDays, String type, String format, String sortField, boolean descending, String title) {

        try {
            QueryAuditTrailCommand cmd = (QueryAuditTrailCommand) getCommand("queryAuditTrailCommand");
            cmd.execute(getUser(), entityType, clusterId, numDays);
            List<? extends ModelObject> results = cmd.getResults();

            // An empty audit trail exports as null.
            if (null == results || results.isEmpty()) {
                return null;
            }

            ExportCommand exportCmd = (ExportCommand) getCommand("exportCommand");
            exportCmd.execute(getUser(), type, format, results, sortField, descending, title, cmd.getDefaultLocale());
            return exportCmd.getResultsAsBytes();
        } catch (CommandException ce) {
            Logger.getLogger(getClass()).log(Level.ERROR, "Error exporting cluster history audit entries", ce);
            throw new RemotableException(ce.getMessage(), ce);
        }
    }

    /**
     * Exports the selected {@link ModelObject}s via the {@link ExportModelCommand}.
     *
     * @param models - the {@link ModelObject}s to be exported
     * @return byte[] representation of the exported models
     */
    public byte[] exportModel(List<ModelObject> models) {
        try {
            ExportModelCommand cmd = (ExportModelCommand) getCommand("exportModelCommand");
            cmd.execute(getUser(), models);
            return cmd.getResultsAsBytes();
        } catch (CommandException ce) {
            Logger.getLogger(getClass()).log(Level.ERROR, "Error exporting model", ce);
            throw new RemotableException(ce.getMessage(), ce);
        }
    }

    /**
     * Previews the import of the selected model xml file using the {@link PreviewImportCommand}.
     *
     * @param fileData - the raw file data to be previewed
     */
    public AdminMetadata previewImportModel(byte[] fileData) {
        try {
            PreviewImportCommand cmd = (PreviewImportCommand) getCommand("previewImportCommand");

            InputStream inputStream = new ByteArrayInputStream(fileData);
            cmd.execute(getUser(), inputStream);
            return cmd.getResult();
        } catch (CommandException ce) {
            Logger.getLogger(getClass()).log(Level.ERROR, "Error importing model", ce);
            throw new RemotableException(ce.getMessage(), ce);
        }
    }

    /**
     * Imports the selected model xml file, using the {@link ImportModelCommand}.
     *
     * @param fileData - the raw file data to be imported
     * @param metadata - the {@link AdminMetadata} instance
     * @return list of ModelResults
     */
    public List<ModelResult> importModel(byte[] fileData, AdminMetadata metadata) {
        try {
            List<ModelResult> results = new ArrayList<ModelResult>();

            ImportModelCommand cmd = (ImportModelCommand) getCommand("importModelCommand");
            InputStream inputStream = new ByteArrayInputStream(fileData);
            cmd.execute(getUser(), inputStream, metadata);
            // Each result pairs an imported object with its message.
            for (Pair<MetaModelObject, String> importResult : cmd.getResults()) {
                // deferred relationship types are reported by their wrapped relationship type
                if (importResult.getFirst() instanceof MetHandler.DeferredRelationshipType) {
                    MetHandler.DeferredRelationshipType deferredRelationshipType = (MetHandler.DeferredRelationshipType) importResult.getFirst();
                    results.add(new ModelResult(deferredRelationshipType.getRelType(), importResult.getSecond()));
                } else {
                    results.add(new ModelResult(importResult.getFirst(), importResult.getSecond()));
                }
            }
            return results;
        } catch (CommandException ce) {
            Logger.getLogger(getClass()).log(Level.ERROR, "Error importing model", ce);
            throw new RemotableException(ce.getMessage(), ce);
        }
    }

    /**
     * Generates the form for the supplied entity type.
     *
     * @param formId       - unused
     * @param formTemplate - the name of the form template to use
     * @param entityType   - the entity type
     * @return {@link String}
     */
    public String loadUISpec(String formId, String formTemplate, String entityType) {
        try {
            GenerateUICommand generateCmd = (GenerateUICommand) getCommand("generateUICommand");
            generateCmd.execute(getUser(), entityType, formTemplate);

            return generateCmd.getResults();
        } catch (CommandException ce) {
            Logger.getLogger(getClass()).log(Level.ERROR, "Error accessing form", ce);
            throw new RemotableException(ce.getMessage(), ce);
        }
    }

    public String loadToolPreview(ToolDTO tool, EntityType entityType, boolean withInput) {
        // Converts to a DTO using the current user's groups before building the form.
        return loadToolForm(tool, EntityTypeDTO.asEntityTypeDTO(entityType, getUser().getGroups()), withInput);
    }

    /**
     * Generates the form for the supplied Tool and entity type.
     *
     * @param tool       - the Tool
     * @param entityType - the entity type
     * @param withInput  - flag passed to the {@link GetToolParametersCommand}
     * @return the tool form
     */
    public String loadToolForm(ToolDTO tool, EntityTypeDTO entityType, boolean withInput) {
        try {
            GetToolParametersCommand toolParmsCommand = (GetToolParametersCommand) getCommand("getToolParametersCommand");
            toolParmsCommand.execute(getUser(), tool, entityType, withInput);

            return toolParmsCommand.getResults();
        } catch (CommandException ce) {
            Logger.getLogger(getClass()).log(Level.ERROR, "Error accessing form", ce);
            throw new RemotableException(ce.getMessage(), ce);
        }
    }

    /**
     * Loads the Tool input and output parameter definitions.
     *
     * @param tool       - the tool
     * @param entityType - the entity type
     * @return {@link ToolPreviewParameters}
     */
    public ToolPreviewParameters loadToolPreviewInputOutput(ToolDTO tool, EntityType entityType) {
        // Converts to a DTO using the current user's groups.
        return loadToolPreviewInputOutput(tool, EntityTypeDTO.asEntityTypeDTO(entityType, getUser().getGroups()));
    }

    /**
     * Loads the Tool input and output parameter definitions.
     *
     * @param tool       - the tool
     * @param entityType - the entity type
     * @return {@link ToolPreviewParameters}
     */
    public ToolPreviewParameters loadToolPreviewInputOutput(ToolDTO tool, EntityTypeDTO entityType) {
        try {
            GetToolPreviewInputOutputCommand toolParmsCommand = (GetToolPreviewInputOutputCommand) getCommand("getToolPreviewInputOutputCommand");
            toolParmsCommand.execute(getUser(), tool, entityType);

            return toolParmsCommand.getResults();
        } catch (CommandException ce) {
            Logger.getLogger(getClass()).log(Level.ERROR, "Error accessing form", ce);
            throw new RemotableException(ce.getMessage(), ce);
        }
    }

    /**
     * Generates the data jobs for the supplied {@link com.ralnoro.dm.mdm.model.EntityType}s.
     *
     * @param entityTypes the entityTypes for which jobs are to be generated
     * @param jobNames    the mdm job names (names of {@link EntityJobs} values)
     * @param overwrite   true to overwrite existing jobs
     * @return the models and exception messages
     */
    public <R extends Retireable> List<ModelResult> generateEntityTypeJobs(List<EntityType> entityTypes, Set<String> jobNames, boolean overwrite) {
        List<ModelResult> results = new ArrayList<ModelResult>();
        Set<EntityJobs> jobs = new HashSet<EntityJobs>();
        // Each name must exactly match an EntityJobs constant. An unknown name throws
        // IllegalArgumentException before any command runs. Duplicate names collapse in the set.
        for (String jobName : jobNames) {
            jobs.add(EntityJobs.valueOf(jobName));
        }

        try {
            GenerateEntityTypeJobsCommand cmd = (GenerateEntityTypeJobsCommand) getCommand("generateEntityTypeJobsCommand");

            // The job generator is looked up from the context on every call and handed to the
            // command.
            JobGenerator generator = (JobGenerator) getWebApplicationContext().getBean("jobGenerator");

            cmd.execute(getUser(), entityTypes, jobs, generator, overwrite);
            for (Pair<EntityType, String> etResult : cmd.getResults()) {
                results.add(new ModelResult(etResult.getFirst(), etResult.getSecond()));
            }
        } catch (CommandException ce) {
            Logger.getLogger(getClass()).log(Level.ERROR, "Error generating jobs", ce);
            throw new RemotableException(ce.getMessage(), ce);
        }
        return results;
    }

    /**
     * Publishes the given collection of {@link EntityType}s via the
     * {@link com.ralnoro.dm.commands.mdm.PublishEntityTypeCommand}.
     *
     * @param entityTypes the entity types to be published
     * @return the model results back to the client tier
     */
    public List<ModelResult> publishEntityTypes(List<EntityType> entityTypes) {
        List<ModelResult> result = null;
        try {
            PublishEntityTypeCommand cmd = (PublishEntityTypeCommand) getCommand("publishEntityTypeCommand");

            cmd.execute(getUser(), entityTypes);
            result = cmd.getResults();
        } catch (CommandException ce) {
            Logger.getLogger(getClass()).log(Level.ERROR, "Error publishing entity types", ce);
            throw new RemotableException(ce.getMessage(), ce);
        }
        return result;
    }

    /**
     * Saves the specified {@link Record} under the given key via the {@link WriteRemediationCommand}.
     *
     * @param aRecord    - the Record instance to be serialized a saved
     * @param entityType - unused
     * @param key        - the persistence key
     * @return {@link Record}
     */
    public Record saveRemediationRecord(Record aRecord, EntityTypeDTO entityType, String key) {
        try {
            WriteRemediationCommand cmd = (WriteRemediationCommand) getCommand("writeRemediationCommand");
            // The record must be a RecordImpl. The same instance that was passed in is returned.
            cmd.execute(getUser(), (RecordImpl) aRecord, key);
            return aRecord;
        } catch (CommandException ce) {
            Logger.getLogger(getClass()).log(Level.ERROR, "Error getting audit entries", ce);
            throw new RemotableException(ce.getMessage(), ce);
        }
    }

    /**
     * Attempts to read the specified record via the {@link ReadRemediationCommand}. Retrieval is supported for
     * keys with an ENTITY or FILE prefix.
     *
     * @param type       - the entity type for the record to be read
     * @param key        - the persistence key used to locate the data
     * @param workflowId - the workflow id
     * @return {@link Record} instance
     */
    public Record getRemediationRecord(EntityTypeDTO type, String key, String workflowId) {
        // get the workflow update if we know that we are doing workflow processing
        if (StringUtils.isNotEmpty(workflowId)) {
            try {
                // The bean name is spelled "readRemedationCommand". It must match the Spring bean
                // id exactly.
                ReadRemediationCommand cmd = (ReadRemediationCommand) getCommand("readRemedationCommand");
                // The first element of the command's results is taken as the record.
                return (Record) cmd.execute(getUser(), type, workflowId).getResults().get(0);
            } catch (CommandException ce) {
                Logger.getLogger(getClass()).log(Level.WARN, "Unable to read workflow record; falling thru to original data");
            }
        }

        try {
            // check the key against the expected data location -- then activate the right plugin to retrieve remediation data
            if (null != key
                    && key.length() > entityKey.length()
                    && entityKey.equalsIgnoreCase(key.substring(0, entityKey.length()))) {
                // The suffix must be a plain integer. A non-numeric suffix throws
                // NumberFormatException, which is not a CommandException and so is not caught
                // below.
                Integer entityId = Integer.valueOf(key.substring(entityKey.length()));
                return getEntityById(type, entityId, null);
            } else if (null != key
                    && key.length() > fileKey.length()
                    && fileKey.equalsIgnoreCase(key.substring(0, fileKey.length()))) {
                String keyTokens[] = key.substring(fileKey.length()).split(";");
                if (2 != keyTokens.length) {
                    return null;
                }

                // read the stored record
                ReadRemediationCommand cmd = (ReadRemediationCommand) getCommand("readRemedationCommand");
                return (Record) cmd.execute(getUser(), type, keyTokens[0], keyTokens[1]).getResults().get(0);
            } else {
                // A key that is null or has neither prefix is logged and reported to the client
                // with a localized message.
                Logger.getLogger(getClass()).log(Level.ERROR, "Bad key for remediation data: '" + ((null != key) ? key : "<null key>") + "'");
                throw new RemotableException(Messages.msgUnableToReadRemediationData(LocaleHolder.get().toString()));
            }
        } catch (CommandException ce) {
            Logger.getLogger(getClass()).log(Level.ERROR, "Error accessing remediation data", ce);
            throw new RemotableException(ce.getMessage(), ce);
        }
    }

    /**
     * Returns the related Entities for each of the supplied criteria.
     *
     * @param criteriaList the criteria used for the relationship searches
     * @return collection of {@link RelatedEntitiesDTO}s
     */
    public List<RelatedEntitiesDTO> getRelatedEntities(List<RelationshipSearchCriteria> criteriaList) {
        // get the records
        try {
            List<RelatedEntitiesDTO> dtos = new ArrayList<RelatedEntitiesDTO>();
            // A fresh command is fetched for each criteria. One failing criteria aborts the whole
            // call, and no partial results are returned.
            for (RelationshipSearchCriteria criteria : criteriaList) {
                GetRelatedEntitiesCommand cmd = (GetRelatedEntitiesCommand) getCommand("getRelatedEntitiesCommand");
                cmd.execute(getUser(), criteria);

                RelatedEntitiesDTO relatedEntityDTO = new RelatedEntitiesDTO();
                relatedEntityDTO.setCriteria(criteria);
                relatedEntityDTO.setRecords(cmd.getResults());
                dtos.add(relatedEntityDTO);
            }
            return dtos;
        } catch (CommandException ce) {
            Logger.getLogger(getClass()).log(Level.ERROR, "Error getting related entities", ce);
            throw new RemotableException(ce.getMessage(), ce);
        }
    }

    /**
     * Retrieves audit trail for the given cluster via the {@link QueryAuditTrailCommand}.
     *
     * @param entityType the entity type to return the audit entries for
     * @param clusterId  the cluster id to query
     * @param numDays    only records newer than this value should be returned
     * @return collection of AuditEntries
     */
    public List<AuditEntry> getAuditTrail(EntityTypeDTO entityType, Integer clusterId, Integer numDays) {
        try {
            QueryAuditTrailCommand cmd = (QueryAuditTrailCommand) getCommand("queryAuditTrailCommand");
            cmd.execute(getUser(), entityType, clusterId, numDays);
            List<AuditEntry> results = cmd.getResults();
            return results;
        } catch (CommandException ce) {
            Logger.getLogger(getClass()).log(Level.ERROR, "Error getting audit entries", ce);
            throw new RemotableException(ce.getMessage(), ce);
        }
    }

    /**
     * Retrieves the available groups via the {@link GetGroupsCommand}.
     *
     * @param filterBy the group filter
     * @return collection of StringEntries
     */
    public List<StringEntry> getGroups(String filterBy) {
        List<StringEntry> results = new ArrayList<StringEntry>();
        try {
            GetGroupsCommand cmd = (GetGroupsCommand) getCommand("getGroupsCommand");
            cmd.execute(getUser(), filterBy);
            results.addAll(cmd.getResults());
        } catch (CommandException ce) {
            Logger.getLogger(getClass()).log(Level.ERROR, "Error listing groups", ce);
            throw new RemotableException(ce.getMessage(), ce);
        }
        return results;
    }

    /**
     * Retrieves the DMS jobs via the {@link GetJobsCommand}.
     *
     * @return collection of DMSJobs
     */
    public List<DMSJob> getJobs() {
        List<DMSJob> results = new ArrayList<DMSJob>();
        try {
            GetJobsCommand cmd = (GetJobsCommand) getCommand("getJobsCommand");
            cmd.execute(getUser());
            results.addAll(cmd.getResults());
        } catch (CommandException ce) {
            Logger.getLogger(getClass()).log(Level.ERROR, "Error listing jobs", ce);
            throw new RemotableException(ce.getMessage(), ce);
        }
        return results;
    }

    /**
     * Adds the given set of relationships, using the {@link AddRelationshipsCommand}.
     *
     * @param relType       - the given relationship type
     * @param relationships - the relationships to be added
     * @return opSeq list for the added relationships
     */
    public List<Date> addRelationships(RelationshipTypeDTO relType, List<ClusterPairDTO> relationships) {
        List<Date> results = new ArrayList<Date>();
        try {
            AddRelationshipsCommand cmd = (AddRelationshipsCommand) getCommand("addRelationshipsCommand");
            cmd.execute(getUser(), relType, relationships);
            results.addAll(cmd.getResults());
        } catch (CommandException ce) {
            Logger.getLogger(getClass()).log(Level.ERROR, "Error adding relationships", ce);
            throw new RemotableException(ce.getMessage(), ce);
        }
        return results;
    }

    /**
     * Retires the given set of relationships, using the {@link RetireRelationshipsCommand}.
     *
     * @param retireRelationshipsDTOs - the relationships to be retired
     * @return opSeq list for the retired relationships
     */
    public List<Date> retireRelationships(List<RetireRelationshipDTO> retireRelationshipsDTOs) {
        List<Date> results = new ArrayList<Date>();
        try {
            RetireRelationshipsCommand cmd = (RetireRelationshipsCommand) getCommand("retireRelationshipsCommand");
            cmd.execute(getUser(), retireRelationshipsDTOs);
            results.addAll(cmd.getResults());
        } catch (CommandException ce) {
            Logger.getLogger(getClass()).log(Level.ERROR, "Error retiring relationships", ce);
            throw new RemotableException(ce.getMessage(), ce);
        }
        return results;
    }

    /**
     * Runs the given {@link com.ralnoro.dm.mdm.model.Tool} applied to the given collection of {@link Record}s, via a call to
     * the {@link RunToolCommand}.
     *
     * @param tool              - the tool to run against the records
     * @param records           - the records
     * @param promptInputDefs   - the prompt input names
     * @param promptInputValues - the prompt input values, matching promptInputDefs by position
     * @return an {@link AbstractToolResult}
     */
    public AbstractToolResult runTool(ToolDTO tool, List<Record> records, List<String> promptInputDefs, List<String> promptInputValues) {
        try {
            RunToolCommand cmd = (RunToolCommand) getCommand("runToolCommand");

            Map<String, String> promptInputs = new HashMap<String, String>();
            // If either list is null, the tool runs with no prompt inputs.
            if (promptInputDefs != null && promptInputValues != null) {
                // Values are matched to names by position, so the values list must be at least as
                // long as the names list. Names are lower-cased, and a later name that differs
                // only in case overwrites an earlier one.
                for (int i = 0; i < promptInputDefs.size(); i++) {
                    promptInputs.put(promptInputDefs.get(i).toLowerCase(), promptInputValues.get(i));
                }
            }
            cmd.execute(getUser(), tool, records, promptInputs);

            AbstractToolResult results = cmd.getResults();
            return results;
        } catch (CommandException ce) {
            Logger.getLogger(getClass()).log(Level.ERROR, "Error running tool", ce);
            throw new RemotableException(ce.getMessage(), ce);
        }
    }

    /**
     * Handler to retrieve the specified spring configured bean and set its locale
     *
     * @param commandName - the name of the bean
     * @return {@link AbstractCommand}
     */
    private AbstractCommand getCommand(String commandName) {
        AbstractCommand cmd = null;
        try {
            // Commands are looked up by bean name on every call, so each call works on whatever
            // instance Spring returns.
            cmd = (AbstractCommand) getWebApplicationContext().getBean(commandName);
            Logger.getLogger(getClass()).log(Level.TRACE, "Setting locale='" + LocaleHolder.get().toString() + "' for '" + commandName + "';");
            // The locale comes from LocaleHolder for the current request, so commands format
            // messages in the caller's locale.
            cmd.setDefaultLocale(LocaleHolder.get().toString());
        } catch (BeansException th) {
            Logger.getLogger(getClass()).log(Level.ERROR, "Unable to get Command '" + commandName + "';", th);
            // Lookup failures are logged and rethrown unchanged. They are not wrapped as
            // RemotableException.
            throw th;
        }
        return cmd;
    }

    /**
     * Gets the user cached in the session; if none is cached, it is built from the security context and stored in
     * the session.
     *
     * @return the user
     */
    public DfxPrincipal getUser() {
        // The session is created if absent so that the principal built below can be cached on it.
        // Every command call goes through here, so the security context and identity service are
        // consulted only once per session.
        HttpSession session = FlexContext.getHttpRequest().getSession(true);

        DfxPrincipal user = (DfxPrincipal) session.getAttribute(SESSION_PRINCIPAL);
        // A cached principal is returned as is. Group membership or credential changes made after
        // the first call in a session are not picked up until a new session starts.
        if (null == user) {
            try {
                SecurityContext securityContext = SecurityContextHolder.getContext();
                UserDetails userDetails = (UserDetails) securityContext.getAuthentication().getPrincipal();

                user = new DfxPrincipal();

                user.setUsername(userDetails.getUsername());

                Logger.getLogger(getClass()).log(Level.DEBUG, "Retrieved user id '" + userDetails.getUsername() + "' from the security context");

                // attempt to get the user credentials; may be null
                PasswordRecoveryUtil pwUtl = (PasswordRecoveryUtil) getWebApplicationContext().getBean("passwordRecoveryUtil");
                // Credentials may be null. In that case the principal carries only the username,
                // with no user id or password.
                PasswordCredential credentials = pwUtl.recoverUserNameAndPassword(securityContext);
                if (null != credentials) {
                    user.setUserId(credentials.getUserName());
                    user.setPassword(credentials.getPassword());
                }

                // Only groups that appear both in the user's membership and in the full group set
                // are added. A membership entry missing from getAllGroups is dropped.
                Set<Group> allGroups = identityInformationService.getAllGroups();
                Set<Group> groupMembership = identityInformationService.getGroupsForUser(user.getUsername());
                for (Group aGroup : groupMembership) {
                    if (allGroups.contains(aGroup)) {
                        user.addGroup(aGroup.getId());
                    }
                }
                // The principal is cached only after it has been fully built. If any step throws,
                // nothing is stored and the next call tries again.
                session.setAttribute(SESSION_PRINCIPAL, user);
            } catch (Exception th) {
                Logger.getLogger(getClass()).log(Level.ERROR, "Unable to retrieve principal", th);
                throw new RemotableException(th.getMessage());
            }
        }
        return user;
    }

    private WebApplicationContext getWebApplicationContext() {
        return WebApplicationContextUtils.getWebApplicationContext(FlexContext.getServletContext());
    }

    /**
     * get the remediation software configuration.
     *
     * @return the remediation application
     * @throws CommandException
     */
    public RemediationApplication getRemediationApplication() throws CommandException {
        // Unlike most methods here, CommandException propagates to the caller without being
        // wrapped or logged.
        GetRemediationCommand command = (GetRemediationCommand) getCommand("getRemediationCommand");
        command.execute(getUser());
        return command.getResults();
    }

    /**
     * get all remediation users.
     *
     * @return the remediation users
     * @throws CommandException
     */
    public List<RemediationUser> getRemediationUsers() throws CommandException {
        // CommandException propagates to the caller without being wrapped or logged.
        GetRemediationUsersCommand command = (GetRemediationUsersCommand) getCommand("getRemediationUsersCommand");
        command.execute(getUser());
        return command.getResults();
    }

    /**
     * Create a remediation task in remediation software.
     *
     * @param task the remediation task
     * @return the workflow id
     * @throws CommandException
     */
    public Integer createRemediation(RemediationTask task) throws CommandException {
        // CommandException propagates to the caller without being wrapped or logged.
        CreateRemediationCommand command = (CreateRemediationCommand) getCommand("createRemediationCommand");
        command.execute(getUser(), task);
        return command.getResults();
    }

    /**
     * Stores the given locale in the session.
     *
     * @param aLocale - the locale to store in the session
     * @return provided locale
     */
    public String syncLocale(String aLocale) {
        Logger.getLogger(getClass()).log(Level.DEBUG, "Attempting to force locale to '" + aLocale + "'");
        // A null or empty locale leaves the session unchanged. The argument is still returned as
        // given.
        if (!StringUtils.isEmpty(aLocale)) {
            HttpSession session = FlexContext.getHttpRequest().getSession(true);
            // The string is split into language, country and variant on '_' or '-'. For example,
            // "en_US" becomes a language of "en" and a country of "US".
            String[] parts = aLocale.split("[_-]", 3);
            session.setAttribute(SESSION_LOCALE, new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : ""));
        }
        return aLocale;
    }
}
