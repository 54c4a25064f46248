package com.ralnoro.dm.mdm.server;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.commands.mdm.AddRelationshipsCommand;
import com.ralnoro.dm.commands.mdm.CheckRemediationStatusCommand;
import com.ralnoro.dm.commands.mdm.ClaimIssuesCommand;
import com.ralnoro.dm.commands.mdm.ClearRelationshipAttributesCommand;
import com.ralnoro.dm.commands.mdm.CloseIssuesCommand;
import com.ralnoro.dm.commands.mdm.CreateRemediationCommand;
import com.ralnoro.dm.commands.mdm.EditRelationshipAttributesCommand;
import com.ralnoro.dm.commands.mdm.ExportCommand;
import com.ralnoro.dm.commands.mdm.ExportModelCommand;
import com.ralnoro.dm.commands.mdm.GenerateEntityTypeJobsCommand;
import com.ralnoro.dm.commands.mdm.GenerateRelUICommand;
import com.ralnoro.dm.commands.mdm.GenerateRelationshipTypeJobsCommand;
import com.ralnoro.dm.commands.mdm.GenerateUICommand;
import com.ralnoro.dm.commands.mdm.GetClusterContributorsCommand;
import com.ralnoro.dm.commands.mdm.GetEntityCommand;
import com.ralnoro.dm.commands.mdm.GetGroupsCommand;
import com.ralnoro.dm.commands.mdm.GetJobsCommand;
import com.ralnoro.dm.commands.mdm.GetPreferenceDefaultsCommand;
import com.ralnoro.dm.commands.mdm.GetProcessControlCommand;
import com.ralnoro.dm.commands.mdm.GetRelatedEntitiesCommand;
import com.ralnoro.dm.commands.mdm.GetRemediationCommand;
import com.ralnoro.dm.commands.mdm.GetRemediationSummaryForKeyCommand;
import com.ralnoro.dm.commands.mdm.GetRemediationUsersCommand;
import com.ralnoro.dm.commands.mdm.GetSourceToolParametersCommand;
import com.ralnoro.dm.commands.mdm.GetToolParametersCommand;
import com.ralnoro.dm.commands.mdm.GetToolPreviewInputOutputCommand;
import com.ralnoro.dm.commands.mdm.GetWorkflowStateCommand;
import com.ralnoro.dm.commands.mdm.GetWorkflowsForIssueCommand;
import com.ralnoro.dm.commands.mdm.ImportModelCommand;
import com.ralnoro.dm.commands.mdm.LoadAdminModelCommand;
import com.ralnoro.dm.commands.mdm.LoadEntityTypesMetadataCommand;
import com.ralnoro.dm.commands.mdm.LoadMetadataCommand;
import com.ralnoro.dm.commands.mdm.LoadSourceSystemsMetadataCommand;
import com.ralnoro.dm.commands.mdm.MoveClusterCommand;
import com.ralnoro.dm.commands.mdm.PreviewImportCommand;
import com.ralnoro.dm.commands.mdm.PublishEntityTypeCommand;
import com.ralnoro.dm.commands.mdm.PublishRelationshipTypeCommand;
import com.ralnoro.dm.commands.mdm.QueryAuditTrailCommand;
import com.ralnoro.dm.commands.mdm.ReadRelationshipAttributesCommand;
import com.ralnoro.dm.commands.mdm.ReadRemediationCommand;
import com.ralnoro.dm.commands.mdm.RefreshIssuesCommand;
import com.ralnoro.dm.commands.mdm.RejectIssuesCommand;
import com.ralnoro.dm.commands.mdm.ReleaseIssuesCommand;
import com.ralnoro.dm.commands.mdm.RemoveNamedHierarchyCommand;
import com.ralnoro.dm.commands.mdm.RenameHierarchyCommand;
import com.ralnoro.dm.commands.mdm.RetireModelCommand;
import com.ralnoro.dm.commands.mdm.RetireRelationshipsCommand;
import com.ralnoro.dm.commands.mdm.RevertMoveCommand;
import com.ralnoro.dm.commands.mdm.RunSourceToolCommand;
import com.ralnoro.dm.commands.mdm.RunToolCommand;
import com.ralnoro.dm.commands.mdm.SaveModelCommand;
import com.ralnoro.dm.commands.mdm.SearchEntityCommand;
import com.ralnoro.dm.commands.mdm.SearchHierarchyCommand;
import com.ralnoro.dm.commands.mdm.StartIssuesWorkflowCommand;
import com.ralnoro.dm.commands.mdm.TransitionWorkflowCommand;
import com.ralnoro.dm.commands.mdm.UpdateRemediationIssueNoteCommand;
import com.ralnoro.dm.commands.mdm.UpdateRemediationTaskNoteCommand;
import com.ralnoro.dm.commands.mdm.WriteRemediationCommand;
import com.ralnoro.dm.dao.OptimisticLockException;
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
import com.ralnoro.dm.mdm.model.RelationshipJobs;
import com.ralnoro.dm.mdm.model.RelationshipSearchCriteria;
import com.ralnoro.dm.mdm.model.RelationshipType;
import com.ralnoro.dm.mdm.model.RemediationReference;
import com.ralnoro.dm.mdm.model.RemediationTaskSummary;
import com.ralnoro.dm.mdm.model.Retireable;
import com.ralnoro.dm.mdm.model.StringEntry;
import com.ralnoro.dm.mdm.model.ToolPreviewParameters;
import com.ralnoro.dm.mdm.model.impl.RecordImpl;
import com.ralnoro.dm.mdm.model.impl.RetireableModelObjectImpl;
import com.ralnoro.dm.mdm.model.instance.ClusterPairDTO;
import com.ralnoro.dm.mdm.model.instance.EntityTypeDTO;
import com.ralnoro.dm.mdm.model.instance.Metadata;
import com.ralnoro.dm.mdm.model.instance.PreferenceDefaults;
import com.ralnoro.dm.mdm.model.instance.ProcessControlEntryDTO;
import com.ralnoro.dm.mdm.model.instance.RelUpdatePairDTO;
import com.ralnoro.dm.mdm.model.instance.RelatedEntitiesDTO;
import com.ralnoro.dm.mdm.model.instance.RelationshipTypeDTO;
import com.ralnoro.dm.mdm.model.instance.RetireRelationshipDTO;
import com.ralnoro.dm.mdm.model.instance.SourceSystemDTO;
import com.ralnoro.dm.mdm.model.instance.SourceToolDTO;
import com.ralnoro.dm.mdm.model.instance.ToolDTO;
import com.ralnoro.dm.mdm.tools.JobGenerator;
import com.ralnoro.dm.mdm.tools.MetHandler;
import com.ralnoro.dm.mdm.tools.RelationshipJobGenerator;
import com.ralnoro.dm.model.ModelObject;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.model.impl.ModelObjectImpl;
import com.ralnoro.dm.model.util.Pair;
import com.ralnoro.dm.model.util.Slice;
import com.ralnoro.dm.model.util.StringUtils;
import com.ralnoro.dm.remediation.model.RemediationApplication;
import com.ralnoro.dm.remediation.model.RemediationIssue;
import com.ralnoro.dm.remediation.model.RemediationTask;
import com.ralnoro.dm.remediation.model.RemediationUser;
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
 * Java service wrapper for the world of Flex enablement.
 */
public class MDMService {
	/**
	 * Session attribute under which getUser caches the principal, so the security context and
	 * identity service are consulted only once per HTTP session.
	 */
	private static final String SESSION_PRINCIPAL = "session.principal";
	/**
	 * Session attribute written by syncLocale; it holds a java.util.Locale, not the raw string.
	 */
	private static final String SESSION_LOCALE = "sas_session_locale";

	@Autowired
	private IdentityInformationService identityInformationService;
	/**
	 * Upper bound on rows written by exportSearch; null means every search result is exported.
	 */
	private Integer entitySearchExportLimit = null;
	
	
	public static final String entityKey = "entity:///";
	
	public static final String fileKey = "file:///";
	
	public static final String recordKey = "record:///";


	public Integer getEntitySearchExportLimit() {

		return entitySearchExportLimit;
	}

	public void setEntitySearchExportLimit(Integer exportLimit) {

		entitySearchExportLimit = exportLimit;
	}

	/**
	 * Get the metadata for the admin perspective.
	 * 
	 * @return metadata content for the admin perspective
	 */
	public AdminMetadata getAdminModel() {
		// Every public operation follows one pattern: fetch a fresh command bean, run it as the
		// current user, and rethrow any CommandException as a RuntimeException with the cause
		// kept, after logging it.
		AdminMetadata model = null;
		try {
			LoadAdminModelCommand cmd = (LoadAdminModelCommand) getCommand("loadAdminModelCommand");
			cmd.execute(getUser());
			model = cmd.getResults();
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error loading admin model", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
		return model;
	}

	/**
	 * Get the metadata for the entity perspective.
	 * 
	 * @return metadata content for the entity perspective
	 */
	public Metadata getMetadata() {
		Metadata model = null;
		try {
			LoadMetadataCommand cmd = (LoadMetadataCommand) getCommand("loadMetadataCommand");
			cmd.execute(getUser());
			model = cmd.getResults();
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error loading instance model", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
		return model;
	}

	public PreferenceDefaults getPreferenceDefaults() {
		try {
			GetPreferenceDefaultsCommand cmd = (GetPreferenceDefaultsCommand) getCommand("getPreferenceDefaultsCommand");
			cmd.execute(getUser());
			return cmd.getResults();
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error loading MDM preference defaults", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
	}

	/**
	 * Search for entities satisfying the criterion.
	 * 
	 * @param criteria
	 *            - criteria for the search
	 * @return entities meeting the search criterion
	 */
	public List<Record> searchEntity(EntitySearchCriteria criteria) {

		try {
			SearchEntityCommand cmd = (SearchEntityCommand) getCommand("searchEntityCommand");
			cmd.execute(getUser(), criteria);
			List<Record> results = cmd.getResults();
			return results;
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error performing search", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
	}

	/**
	 * Search for hierarchies satisfying the criterion.
	 * 
	 * @param criteria
	 *            - criteria for the search
	 * @return hierarchies meeting the search criterion
	 */
	public List<Hierarchy> searchHierarchy(HierarchySearchCriteria criteria) {

		List<Hierarchy> results = new ArrayList<Hierarchy>();
		try {
			SearchHierarchyCommand cmd = (SearchHierarchyCommand) getCommand("searchHierarchyCommand");
			cmd.execute(getUser(), criteria);
			results = cmd.getResults();
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error performing search", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
		return results;
	}

	public Boolean renameHierarchy(int clusterId, int hierarchyTypeId, String newName, String newDescription) {
		try {
			RenameHierarchyCommand cmd = (RenameHierarchyCommand) getCommand("renameHierarchyCommand");
			cmd.execute(getUser(), clusterId, hierarchyTypeId, newName, newDescription);
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error renaming hierarchy", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
		return Boolean.TRUE;
	}

	public Boolean removeNamedHierarchy(int clusterId, int hierarchyTypeId, String name) {
		try {
			RemoveNamedHierarchyCommand cmd = (RemoveNamedHierarchyCommand) getCommand("removeNamedHierarchyCommand");
			cmd.execute(getUser(), clusterId, hierarchyTypeId, name);
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error removing named hierarchy", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
		return Boolean.TRUE;
	}

	/**
	 * Get an entity by its unique identifier.
	 * 
	 * @param type
	 *            - type of the entity desired
	 * @param entityId
	 *            - unique identifier for the entity
	 * @param clusterId
	 *            - unique identifier for the cluster containing the entity
	 * @return the entity meeting the search criterion.
	 */
	public Record getEntityById(EntityTypeDTO type, Integer entityId, Integer clusterId) {

		try {
			GetEntityCommand cmd = (GetEntityCommand) getCommand("getEntityCommand");
			cmd.execute(getUser(), type, entityId, clusterId);
			return cmd.getResults();
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error accessing entity", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
	}

	/**
	 * Get the contributing records for a cluster.
	 * 
	 * @param type
	 *            - the desired entity type
	 * @param entityId
	 *            - the unique identifier for a specific record
	 * @param clusterId
	 *            - the unique identifier for the cluster containing the record
	 * @param page
	 *            - the paging criteria
	 * @param showRetired
	 *            - true if and only if retired records shall be included
	 * @return the members satisfying the request specification
	 */
	public Slice<Record> getClusterMembers(EntityTypeDTO type, Integer entityId, Integer clusterId, PagingCriteria page,
			boolean showRetired) {
		// A cluster id of 0 means the caller knows only the record; the record is loaded first so
		// its real cluster id can be used. A null clusterId fails here on unboxing.
		if (clusterId == 0) {
		    Record record = getEntityById(type, entityId, clusterId);
			clusterId = record.getClusterId();
		}
		try {
			GetClusterContributorsCommand cmd = (GetClusterContributorsCommand) getCommand(
					"getClusterContributorsCommand");
			cmd.execute(getUser(), type, clusterId, showRetired);
			List<Record> rawdata = cmd.getResults();
			int size = page.getPageSize();
			// A non-positive page size falls back to 100 rows; for example, pageStart 200 and
			// pageSize 0 give a slice of the rows from 200, 100 rows long.
			if (size <= 0) {
				size = 100;
			}
			return new Slice<>(rawdata, page.getPageStart(), size);
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error accessing cluster members", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
	}

	/**
	 * Reassign a set of records from one cluster to another.
	 * 
	 * @param type
	 *            - desired entity type
	 * @param entityIds
	 *            - unique identifiers for the records
	 * @param clusterId
	 *            -unique identifier for the target cluster
	 * @param comment
	 *            - explanation for the move
	 * @return the records affected by the move
	 */
	public List<Record> moveRecords(EntityTypeDTO type, List<Number> entityIds, Integer clusterId, String comment) {

		// Incoming ids may be any Number subtype, so each is narrowed with intValue, which
		// truncates fractions (12.7 becomes 12).
		List<Integer> realEntityIds = new ArrayList<>();
		for (Number n : entityIds) {
			realEntityIds.add(new Integer(n.intValue()));
		}
		try {
			MoveClusterCommand cmd = (MoveClusterCommand) getCommand("moveClusterCommand");
			// A target cluster of 0 is passed on as null, leaving the command to decide what a
			// move with no target cluster means.
			if (0 == clusterId) {
				clusterId = null;
			}
			cmd.execute(getUser(), type, realEntityIds, clusterId, comment);
			return cmd.getResults();
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error moving records", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
	}

	/**
	 * Revert previous moves for the entity type and identifiers.
	 * 
	 * @param entityType
	 *            - the desired entity type
	 * @param entityIds
	 *            - the unique numbers for the entities to revert
	 * @param comment
	 *            - explanation for the undo
	 * @return the resulting entities affected by the undo
	 */
	public List<Record> revertMove(EntityTypeDTO entityType, List<Number> entityIds, String comment) {

		List<Integer> realEntityIds = new ArrayList<>();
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
			throw new RuntimeException(ce.getMessage(), ce);
		}

		return results;
	}

	/**
	 * Save changes to a data model object.
	 * 
	 * @param aModel
	 *            - the model object to save
	 * @return the saved object
	 */
	public ModelObject save(ModelObject aModel) {

		// An id of 0 marks an object not yet stored: the id, and for meta-model objects the op
		// sequence, are cleared before the save. The cast below fails for any ModelObject that is
		// not a ModelObjectImpl.
		if (0 == aModel.getId()) {
			aModel.setId(null);
			if (aModel instanceof MetaModelObject) {
				MetaModelObject mmo = (MetaModelObject) aModel;
				mmo.setOpSeq(null);
			}
		}
		try {
			SaveModelCommand cmd = (SaveModelCommand) getCommand("saveModelCommand");
			cmd.execute(getUser(), null, (ModelObjectImpl) aModel);
			return cmd.getResult();
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error during save", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
	}

	/**
	 * Save a record in the context of the save operation.
	 * 
	 * Used by plugins.
	 * @param aModel - record to be saved
	 * @param isWorkflowContext - special handing is requested for a workflow context
	 * @return the retrieved record
	 */
	public ModelObject pluginSave(ModelObject aModel, boolean isWorkflowContext) {

		// Same new-object handling as save; the extra flag is passed straight through to the save
		// command.
		if (0 == aModel.getId()) {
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
			throw new RuntimeException(ce.getMessage(), ce);
		}
	}

	/**
	 * Retire a list of model objects.
	 * 
	 * @param models
	 *            - objects to be retired
	 * @return result of the operation with any errors encountered
	 */
	public <R extends Retireable> List<ModelResult> retire(List<R> models) {

		List<ModelResult> results = new ArrayList<>();
		// One timestamp is shared by every object retired in this call, so they all carry the same
		// effective date.
		Date effective = new Date();
		for (R r : models) {
			// Each object is retired with its own command, and a failure is recorded in its
			// ModelResult instead of stopping the loop, so the result list always has one entry
			// per input, in input order.
			try {
				RetireModelCommand cmd = (RetireModelCommand) getCommand("retireModelCommand");
				cmd.execute(getUser(), (RetireableModelObjectImpl) r, effective);
				results.add(new ModelResult(r, null));
			} catch (CommandException ce) {
				// On an optimistic-lock conflict the result carries the newer stored object from
				// the exception, so the caller can refresh its stale copy.
				if ((null != ce.getCause()) && (ce.getCause() instanceof OptimisticLockException)) {
					results.add(new ModelResult(((OptimisticLockException) ce.getCause()).getUpdatedObject(),
							ce.getCause().getLocalizedMessage()));
				} else {
					results.add(new ModelResult(r, (null != ce.getCause()) ? ce.getCause().getLocalizedMessage()
							: ce.getLocalizedMessage()));
				}
			}
		}
		return results;
	}

	/**
	 * Export the contents in the requested format.
	 * 
	 * @param type
	 *            - the type of data being exported
	 * @param format
	 *            - the format for the export
	 * @param values
	 *            - the values to export
	 * @param sortField
	 *            - the field to sort on
	 * @param descending
	 *            - true if sort is descending
	 * @param title
	 *            - optional title for the <code>value</code>
	 * @return the equivalent array of bytes in the requested format
	 */
	public byte[] export(String type, String format, List<ModelObject> values, String sortField, boolean descending,
			String title) {

		try {
			ExportCommand cmd = (ExportCommand) getCommand("exportCommand");
			cmd.execute(getUser(), type, format, values, sortField, descending, title, cmd.getDefaultLocale());
			return cmd.getResultsAsBytes();
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error exporting results", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}

	}

	/**
	 * Export the contents of the search directly.
	 * 
	 * The search is performed here; all rows up to the export limit will be exported.
	 * 
	 * @param searchCriteria - the search criteria to drive the search
	 * @param startRow - not used
	 * @param endRow - not used
	 * @param type
	 *            - the type of data being exported
	 * @param format
	 *            - the format for the export
	 * @param values
	 *            - not used
	 * @param sortField
	 *            - the field to sort on
	 * @param descending
	 *            - true if sort is descending
	 * @param title
	 *            - optional title for the <code>value</code>
	 * @return the equivalent array of bytes in the requested format
	 */
	public byte[] exportSearch(EntitySearchCriteria searchCriteria, int startRow, int endRow, String type,
			String format, List<ModelObject> values, String sortField, boolean descending, String title) {

		try {
			List<? extends ModelObject> results = searchEntity(searchCriteria);
			// An empty or missing search result returns null, not an empty export.
			if ((results == null) || results.isEmpty()) {
				return null;
			}
		
			// The limit applies to the first rows in search order, before sorting by sortField;
			// for example, 250 hits with a limit of 100 export rows 0 to 99. subList returns a
			// view of the search result, not a copy.
			List<? extends ModelObject> restrictedResults = 
					null == getEntitySearchExportLimit() ? results : results.subList(0, Math.min(results.size(), getEntitySearchExportLimit()));
			
			ExportCommand cmd = (ExportCommand) getCommand("exportCommand");
			cmd.execute(getUser(), type, format, (List<ModelObject>) restrictedResults, sortField, descending, title,
					cmd.getDefaultLocale());
			return cmd.getResultsAsBytes();
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error exporting search results", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}

	}

	/**
	 * Export the contents of the hierarchy search directly.
	 * 
	 * @param searchCriteria - the search criteria to drive the search
	 * @param startRow - not used
	 * @param endRow - not used
	 * @param type - the data type, will be hierarchy
	 * @param format - the format to export to
	 * @param values - not used
	 * @param sortField - the field to sort the values
	 * @param descending - true if the values should sort descending, false to sort ascending
	 * @param title - title to name the file, may be null
	 * @return the equivalent array of bytes in the requested format
	 */
	public byte[] exportHierarchySearch(HierarchySearchCriteria searchCriteria, int startRow, int endRow, String type,
			String format, List<ModelObject> values, String sortField, boolean descending, String title) {

		try {
			List<? extends ModelObject> results = searchHierarchy(searchCriteria);
			if ((results == null) || results.isEmpty()) {
				return null;
			}
		
			ExportCommand cmd = (ExportCommand) getCommand("exportCommand");
			cmd.execute(getUser(), type, format, (List<ModelObject>) results, sortField, descending, title,
					cmd.getDefaultLocale());
			return cmd.getResultsAsBytes();
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error exporting hierarchy search results", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}

	}

	/**
	 * Export the cluster members.
	 * 
	 * The query is performed here so the export is not restricted to the members fetched into the grid.
	 * 
	 * @param entityTypeDTO - the desired entity type
	 * @param entityId
	 *            - the unique identifier for a specific record
	 * @param clusterId
	 *            - the unique identifier for the cluster containing the record
	 * @param page
	 *            - not used
	 * @param showRetired
	 *            - true if and only if retired records shall be included
	 * @param type
	 *            - the data type, will be clusterMembers
	 * @param format
	 *            - the format to export to
	 * @param values
	 *            - not used
	 * @param sortField
	 *            - the field to sort the values
	 * @param descending
	 *            - true if the values should sort descending, false to sort
	 *            ascending
	 * @param title
	 *            - title to name the file, may be null
	 * @return the equivalent array of bytes in the requested format
	 */
	public byte[] exportClusterMembers(EntityTypeDTO entityTypeDTO, Integer entityId, Integer clusterId,
			PagingCriteria page, boolean showRetired, String type, String format, List<ModelObject> values,
			String sortField, boolean descending, String title) {

		// A cluster id of 0 is resolved from the record, as in getClusterMembers; page and values
		// are ignored because every contributor is fetched again here.
		if (clusterId == 0) {
		    Record record = getEntityById(entityTypeDTO, entityId, clusterId);
			clusterId = record.getClusterId();
		}
		try {
			// Get results from service.
			GetClusterContributorsCommand cmd = (GetClusterContributorsCommand) getCommand(
					"getClusterContributorsCommand");
			cmd.execute(getUser(), entityTypeDTO, clusterId, showRetired);
			List<? extends ModelObject> rawdata = cmd.getResults();

			if ((rawdata == null) || rawdata.isEmpty()) {
				return null;
			}

			// Export results.
			ExportCommand exportCmd = (ExportCommand) getCommand("exportCommand");
			// The locale comes from the contributors command; getCommand sets both commands from
			// the same LocaleHolder value.
			exportCmd.execute(getUser(), type, format, (List<ModelObject>) rawdata, sortField, descending, title,
					cmd.getDefaultLocale());
			return exportCmd.getResultsAsBytes();
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error exporting cluster members", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}

	}

	/**
	 * Export the cluster history.
	 * 
	 * The query is performed here so the export is not restricted to the entries fetched into the grid.
	 * 
	 * @param entityType - the desired entity type
	 * @param clusterId - the cluster to fetch
	 * @param numDays - the number of days of audit trail entries
	 * @param type - the data type for this export, will be clusterHistory
	 * @param format - the format to export the data to
	 * @param sortField - the name of the field used to sort the data, might be null
	 * @param descending - true if the data should be sorted descending
	 * @param title - title for the export file, might be null
	 * 
	 * @return the byte array in the indicated format
	 */
	public byte[] exportClusterHistory(EntityTypeDTO entityType, Integer clusterId, Integer numDays, String type,
			String format, String sortField, boolean descending, String title) {
	
		// Fetches the full audit trail for numDays, so the export is not limited to rows already
		// shown. An empty trail returns null.
		try {
			// Get results from service.
			QueryAuditTrailCommand cmd = (QueryAuditTrailCommand) getCommand("queryAuditTrailCommand");
			cmd.execute(getUser(), entityType, clusterId, numDays);
			List<? extends ModelObject> results = cmd.getResults();
			
			if ((results == null) || results.isEmpty()) {
				return null;
			}

			// Export results.
			ExportCommand exportCmd = (ExportCommand) getCommand("exportCommand");
			exportCmd.execute(getUser(), type, format, (List<ModelObject>) results, sortField, descending, title, cmd.getDefaultLocale());
			return exportCmd.getResultsAsBytes();
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error exporting cluster history audit entries", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
	}	
	
	/**
	 * Export selected model objects.
	 * 
	 * @param models
	 *            - the models to export
	 * @return the equivalent array of bytes
	 */
	public byte[] exportModel(List<ModelObject> models) {
		try {
			ExportModelCommand cmd = (ExportModelCommand) getCommand("exportModelCommand");
			cmd.execute(getUser(), models);
			return cmd.getResultsAsBytes();
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error exporting model", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
	}

	public AdminMetadata previewImportModel(byte[] fileData) {
		try {
			PreviewImportCommand cmd = (PreviewImportCommand) getCommand("previewImportCommand");
			// The uploaded bytes are wrapped in memory; nothing is written to disk before the
			// preview command parses them.
			InputStream inputStream = new ByteArrayInputStream(fileData);
			cmd.execute(getUser(), inputStream);
			return cmd.getResult();
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error importing model", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
	}

	/**
	 * Import a model.
	 * 
	 * @param fileData
	 *            - model file from which to retrieve the content
	 * @param metadata
	 *            - the admin metadata to import with
	 * @return results of the operation with any errors encountered
	 */
	public List<ModelResult> importModel(byte[] fileData, AdminMetadata metadata) {
		try {
			List<ModelResult> results = new ArrayList<>();
			ImportModelCommand cmd = (ImportModelCommand) getCommand("importModelCommand");
			InputStream inputStream = new ByteArrayInputStream(fileData);
			cmd.execute(getUser(), inputStream, metadata);
			for (Pair<ModelObject, String> importResult : cmd.getResults()) {
				// Relationship types whose import was deferred are reported through the
				// relationship type they wrap, so callers see the real model object next to its
				// message.
				if (importResult.getFirst() instanceof MetHandler.DeferredRelationshipType) {
					MetHandler.DeferredRelationshipType deferredRelationshipType = (MetHandler.DeferredRelationshipType) importResult
							.getFirst();
					results.add(
							new ModelResult(deferredRelationshipType.getRelType(), importResult.getSecond()));
				} else {
					results.add(new ModelResult(importResult.getFirst(), importResult.getSecond()));
				}
			}

			return results;
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error importing model", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
	}

	/**
	 * Generate the UI for an entity type template.
	 * 
	 * @param formId
	 *            - the id of the form template
	 * @param formTemplate
	 *            - the form template content
	 * @param entityType
	 *            - the entity type to use for the UI
	 * @return the XML definition for the form
	 */
	public String loadUISpec(String formId, String formTemplate, String entityType) {
		try {
			GenerateUICommand generateCmd = (GenerateUICommand) getCommand("generateUICommand");
			generateCmd.execute(getUser(), entityType, formTemplate);
			return generateCmd.getResults();
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error accessing form", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
	}

	/**
	 * Generate the UI for a relationship type template.
	 * 
	 * @param formId
	 *            - the id of the form template
	 * @param formTemplate
	 *            - the form template content
	 * @param relationshipType
	 *            - the relationship type to use for the UI
	 * @return the XML definition for the form
	 */
	public String loadRelUISpec(String formId, String formTemplate, String relationshipType) {
		try {
			GenerateRelUICommand generateCmd = (GenerateRelUICommand) getCommand("generateRelUICommand");
			generateCmd.execute(getUser(), relationshipType, formTemplate);
			return generateCmd.getResults();
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error accessing form", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
	}

	/**
	 * Generate a form for a tool preview.
	 * 
	 * @param tool
	 *            - the tool to inspect
	 * @param entityType
	 *            - the entity type to use for previews
	 * @param withInput
	 *            - passed on to the tool parameters command
	 * @return the XML definition for the form
	 */
	public String loadToolPreview(ToolDTO tool, EntityType entityType, boolean withInput) {

		// The entity type is turned into a DTO using the current user's groups before the form is
		// built.
		return loadToolForm(tool, EntityTypeDTO.asEntityTypeDTO(entityType, getUser().getGroups()), withInput);
	}

	/**
	 * Load the tool's form.
	 * 
	 * @param tool
	 *            - the DTO for the tool
	 * @return the XML template for the form
	 */
	public String loadToolForm(ToolDTO tool, EntityTypeDTO entityType, boolean withInput) {
		try {
			GetToolParametersCommand toolParmsCommand = (GetToolParametersCommand) getCommand(
					"getToolParametersCommand");
			toolParmsCommand.execute(getUser(), tool, entityType, withInput);
			return toolParmsCommand.getResults();
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error accessing form", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
	}

	public ToolPreviewParameters loadToolPreviewInputOutput(ToolDTO tool, EntityType entityType) {

		// Converts to a DTO with the user's groups, then delegates to the DTO overload.
		return loadToolPreviewInputOutput(tool, EntityTypeDTO.asEntityTypeDTO(entityType, getUser().getGroups()));
	}

	public ToolPreviewParameters loadToolPreviewInputOutput(ToolDTO tool, EntityTypeDTO entityType) {
		try {
			GetToolPreviewInputOutputCommand toolParmsCommand = (GetToolPreviewInputOutputCommand) getCommand(
					"getToolPreviewInputOutputCommand");
			toolParmsCommand.execute(getUser(), tool, entityType);
			return toolParmsCommand.getResults();
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error accessing form", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
	}

	/**
	 * Generate jobs for the given set of entity types.
	 * 
	 * @param entityTypes
	 *            - the list of entity types for which to generate jobs
	 * @param jobNames
	 *            - the collection of names for the jobs to generate, as
	 *            {@link EntityJobs} constant names
	 * @return result of the operation with any errors encountered
	 */
	public <R extends Retireable> List<ModelResult> generateEntityTypeJobs(List<EntityType> entityTypes, Set<String> jobNames,
			boolean overwrite) {
		List<ModelResult> results = new ArrayList<>();
		Set<EntityJobs> jobs = new HashSet<>();
		// Job names must exactly match EntityJobs constant names. An unknown name throws
		// IllegalArgumentException before any job is generated, and repeated names collapse into
		// one.
		for (String jobName : jobNames) {
			jobs.add(EntityJobs.valueOf(jobName));
		}
		try {
			GenerateEntityTypeJobsCommand cmd = (GenerateEntityTypeJobsCommand) getCommand(
					"generateEntityTypeJobsCommand");
			// The generator is looked up by bean name for each call and handed to the command.
			JobGenerator generator = (JobGenerator) getWebApplicationContext().getBean("jobGenerator");
			cmd.execute(getUser(), entityTypes, jobs, generator, overwrite);
			for (Pair<EntityType, String> etResult : cmd.getResults()) {
				results.add(new ModelResult(etResult.getFirst(), etResult.getSecond()));
			}
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error generating jobs", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}

		return results;
	}

	/**
	 * Generate jobs for the given set of relationship types.
	 * 
	 * @param relTypes
	 *            - the list of relationship types for which to generate jobs
	 * @param jobNames
	 *            - the collection of names for the jobs to generate, as
	 *            {@link RelationshipJobs} constant names
	 * @return result of the operation with any errors encountered
	 */
	public <R extends Retireable> List<ModelResult> generateRelationshipTypeJobs(List<RelationshipType> relTypes,
			Set<String> jobNames, boolean overwrite) {
		List<ModelResult> results = new ArrayList<>();
		Set<RelationshipJobs> jobs = new HashSet<>();
		// Names must match RelationshipJobs constants; unknown names throw before the command
		// runs, and duplicates collapse.
		for (String jobName : jobNames) {
			jobs.add(RelationshipJobs.valueOf(jobName));
		}
		try {
			GenerateRelationshipTypeJobsCommand cmd = (GenerateRelationshipTypeJobsCommand) getCommand(
					"generateRelationshipTypeJobsCommand");
			RelationshipJobGenerator generator = (RelationshipJobGenerator) getWebApplicationContext()
					.getBean("relJobGenerator");
			cmd.execute(getUser(), relTypes, jobs, generator, overwrite);
			for (Pair<RelationshipType, String> rtResult : cmd.getResults()) {
				results.add(new ModelResult(rtResult.getFirst(), rtResult.getSecond()));
			}
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error generating jobs", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}

		return results;
	}

	/**
	 * Publish entity types.
	 * 
	 * @param entityTypes
	 *            - the entity types to publish
	 * @return the model results for the types published
	 */
	public List<ModelResult> publishEntityTypes(List<EntityType> entityTypes) {
		List<ModelResult> result = null;
		try {
			PublishEntityTypeCommand cmd = (PublishEntityTypeCommand) getCommand("publishEntityTypeCommand");
			cmd.execute(getUser(), entityTypes);
			result = cmd.getResults();
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error publishing entity types", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
		return result;
	}

   public List<ModelResult> publishRelationshipTypes(List<RelationshipType> relationshipTypes) {
	   List<ModelResult> result = null;
      try {
         PublishRelationshipTypeCommand cmd = (PublishRelationshipTypeCommand) getCommand("publishRelationshipTypeCommand");
         cmd.execute(getUser(), relationshipTypes );
         result = cmd.getResults();
      } catch (CommandException ce) {
         Logger.getLogger(getClass()).log(Level.ERROR, "Error publishing relationship types", ce);
         throw new RuntimeException( ce.getMessage(), ce);
      }
      return result;
   }

	/**
	 * Determine the remediation state for the entity type and key.
	 * 
	 * @param entityType - the desired entity type
	 * @param key - the key to check
	 * @return the remediation status of the entity type requested
	 */
	public RemediationReference checkRemediationStatusFor(EntityTypeDTO entityType, String key) {
		RemediationReference result = null;
		try {
			CheckRemediationStatusCommand cmd = (CheckRemediationStatusCommand) getCommand(
					"checkRemediationStatusCommand");
			cmd.execute(getUser(), entityType, key);
			result = cmd.getResults();
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error checking remediation status", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
		return result;
	}

	public List<RemediationTaskSummary> getRemediationSummaryFor(EntityTypeDTO entityType, String key,
			String appKey) {
		List<RemediationTaskSummary> results = new ArrayList<>();
		try {
			GetRemediationSummaryForKeyCommand cmd = (GetRemediationSummaryForKeyCommand) getCommand(
					"getRemediationSummaryForKeyCommand");
			cmd.execute(getUser(), entityType, key, appKey);
			results = cmd.getResults();
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error checking remediation status", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
		return results;
	}

	public Record getRemediationRecordFor(EntityTypeDTO entityType, String key) {
		Record result = null;
		try {
			ReadRemediationCommand cmd = (ReadRemediationCommand) getCommand("readRemediationCommand");
			cmd.execute(getUser(), entityType, key);
			result = cmd.getResults();
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error checking remediation status", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
		return result;
	}

	public List<String> getWorkflowsForIssue(String subjectArea, String issueType) {
		try {
			GetWorkflowsForIssueCommand cmd = (GetWorkflowsForIssueCommand) getCommand("getWorkflowsForIssueCommand");
			cmd.execute(getUser(), subjectArea, issueType);
			List<String> workflowNames = cmd.getResults();
			return workflowNames;
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error enumerating workflow names", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
	}

	public Map<String, String> getWorkflowState(String workflowId) {
		try {
			GetWorkflowStateCommand cmd = (GetWorkflowStateCommand) getCommand("getWorkflowStateCommand");
			cmd.execute(getUser(), workflowId);
			Map<String, String> details = cmd.getResults();
			return details;
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error retrieving workflow state", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
	}

	public Map<String, String> transitionWorkflow(String workflowId, String transitionPath) {
		try {
			TransitionWorkflowCommand cmd = (TransitionWorkflowCommand) getCommand("transitionWorkflowCommand");
			cmd.execute(getUser(), workflowId, transitionPath);
			Map<String, String> details = cmd.getResults();
			return details;
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error transitioning workflow", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
	}

	public List<RemediationIssue> claimRemediationIssues(List<RemediationIssue> issues) {
		List<RemediationIssue> updatedIssues = null;
		try {
			ClaimIssuesCommand cmd = (ClaimIssuesCommand) getCommand("claimIssuesCommand");
			cmd.execute(getUser(), issues);
			updatedIssues = cmd.getResults();
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error claiming remediation issues", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
		return updatedIssues;
	}

	public List<RemediationIssue> releaseRemediationIssues(List<RemediationIssue> issues) {
		List<RemediationIssue> updatedIssues = null;
		try {
			ReleaseIssuesCommand cmd = (ReleaseIssuesCommand) getCommand("releaseIssuesCommand");
			cmd.execute(getUser(), issues);
			updatedIssues = cmd.getResults();
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error releasing remediation issues", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
		return updatedIssues;
	}

	public List<RemediationIssue> closeRemediationIssues(List<RemediationIssue> issues) {
		List<RemediationIssue> updatedIssues = null;
		try {
			CloseIssuesCommand cmd = (CloseIssuesCommand) getCommand("closeIssuesCommand");
			cmd.execute(getUser(), issues);
			updatedIssues = cmd.getResults();
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error closing remediation issues", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
		return updatedIssues;
	}

	public List<RemediationIssue> refreshRemediationIssues(List<RemediationIssue> issues) {
		List<RemediationIssue> updatedIssues = null;
		try {
			RefreshIssuesCommand cmd = (RefreshIssuesCommand) getCommand("refreshIssuesCommand");
			cmd.execute(getUser(), issues);
			updatedIssues = cmd.getResults();
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error closing remediation issues", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
		return updatedIssues;
	}

	public Boolean updateRemediationIssueNote(RemediationIssue issue) {
		try {
			UpdateRemediationIssueNoteCommand cmd = (UpdateRemediationIssueNoteCommand) getCommand(
					"updateRemediationIssueNoteCommand");
			cmd.execute(getUser(), issue);
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error closing remediation issues", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
		return Boolean.TRUE;
	}

	public Boolean updateRemediationTaskNote(RemediationTaskSummary task) {
		try {
			UpdateRemediationTaskNoteCommand cmd = (UpdateRemediationTaskNoteCommand) getCommand(
					"updateRemediationTaskNoteCommand");
			cmd.execute(getUser(), task);
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error closing remediation issues", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
		return Boolean.TRUE;
	}

	public List<RemediationIssue> workflowRemediationIssues(List<RemediationIssue> issues) {
		List<RemediationIssue> updatedIssues = null;
		try {
			StartIssuesWorkflowCommand cmd = (StartIssuesWorkflowCommand) getCommand("startIssuesWorkflowCommand");
			cmd.execute(getUser(), issues);
			updatedIssues = cmd.getResults();
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error closing remediation issues", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
		return updatedIssues;
	}

	public List<RemediationIssue> rejectRemediationIssues(List<RemediationIssue> issues) {
		List<RemediationIssue> updatedIssues = null;
		try {
			RejectIssuesCommand cmd = (RejectIssuesCommand) getCommand("rejectIssuesCommand");
			cmd.execute(getUser(), issues);
			updatedIssues = cmd.getResults();
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error rejecting remediation issues", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
		return updatedIssues;
	}

	public Record saveRemediationRecord(Record aRecord, EntityTypeDTO entityType, String key) {
		try {
			WriteRemediationCommand cmd = (WriteRemediationCommand) getCommand("writeRemediationCommand");
			// The command stores the record under key; the same record instance passed in is
			// returned.
			cmd.execute(getUser(), (RecordImpl) aRecord, key);
			return aRecord;
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error getting audit entries", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
	}

	public List<RelatedEntitiesDTO> getRelatedEntities(List<RelationshipSearchCriteria> criteriaList) {
		try {
			List<RelatedEntitiesDTO> dtos = new ArrayList<>();
			// One lookup per criteria, and each result keeps its criteria so the caller can match
			// them up. A failure on any criteria discards all results.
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
			throw new RuntimeException(ce.getMessage(), ce);
		}
	}

	public List<AuditEntry> getAuditTrail(EntityTypeDTO entityType, Integer clusterId, Integer numDays) {
		try {
			QueryAuditTrailCommand cmd = (QueryAuditTrailCommand) getCommand("queryAuditTrailCommand");
			cmd.execute(getUser(), entityType, clusterId, numDays);
			List<AuditEntry> results = cmd.getResults();
			return results;
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error getting audit entries", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
	}

	public List<StringEntry> getGroups(String filterBy) {
		List<StringEntry> results = new ArrayList<>();
		try {
			GetGroupsCommand cmd = (GetGroupsCommand) getCommand("getGroupsCommand");
			cmd.execute(getUser(), filterBy);
			results.addAll(cmd.getResults());
			return results;
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error listing groups", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
	}

	public List<DMSJob> getJobs() {
		List<DMSJob> results = new ArrayList<>();
		try {
			GetJobsCommand cmd = (GetJobsCommand) getCommand("getJobsCommand");
			cmd.execute(getUser());
			results.addAll(cmd.getResults());
			return results;
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error listing jobs", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
	}

	public List<RelUpdatePairDTO> addRelationships(RelationshipTypeDTO relType, List<ClusterPairDTO> relationships) {
		List<RelUpdatePairDTO> results = new ArrayList<RelUpdatePairDTO>();
		try {
			AddRelationshipsCommand cmd = (AddRelationshipsCommand) getCommand("addRelationshipsCommand");
			cmd.execute(getUser(), relType, relationships);
			results.addAll(cmd.getResults());
			return results;
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error adding relationships", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
	}

	public List<Date> retireRelationships(List<RetireRelationshipDTO> retireRelationshipsDTOs) {
		List<Date> results = new ArrayList<Date>();
		try {
			RetireRelationshipsCommand cmd = (RetireRelationshipsCommand) getCommand("retireRelationshipsCommand");
			cmd.execute(getUser(), retireRelationshipsDTOs);
			results.addAll(cmd.getResults());
			return results;
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error retiring relationships", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
	}

	public Map<String, String> readRelationshipAttributes(RelationshipTypeDTO relType, Integer relId) {
		try {
			ReadRelationshipAttributesCommand cmd = (ReadRelationshipAttributesCommand) getCommand(
					"readRelationshipAttributesCommand");
			cmd.execute(getUser(), relType, relId);
			Map<String, String> results = cmd.getResults();
			return results;
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error retrieving relationship attributes", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
	}

	public RelUpdatePairDTO editRelationshipAttributes(RelationshipTypeDTO relType, Integer relId,
			Map<String, String> values) {
		RelUpdatePairDTO results = null;
		try {
			EditRelationshipAttributesCommand cmd = (EditRelationshipAttributesCommand) getCommand(
					"editRelationshipAttributesCommand");
			cmd.execute(getUser(), relType, relId, values);
			results = cmd.getResults();
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error editing relationship attributes", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
		return results;
	}

	public RelUpdatePairDTO editRelationshipAttributes(RelationshipTypeDTO relType, Integer sourceCluster,
			Integer targetCluster, Map<String, String> values) {
		RelUpdatePairDTO results = null;
		try {
			EditRelationshipAttributesCommand cmd = (EditRelationshipAttributesCommand) getCommand(
					"editRelationshipAttributesCommand");
			cmd.execute(getUser(), relType, sourceCluster, targetCluster, values);
			results = cmd.getResults();
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error editing relationship attributes", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
		return results;
	}

	public Boolean clearRelationshipAttributes(RelationshipTypeDTO relType, Integer relId) {
		try {
			ClearRelationshipAttributesCommand cmd = (ClearRelationshipAttributesCommand) getCommand(
					"clearRelationshipAttributesCommand");
			cmd.execute(getUser(), relType, relId);
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error clearing relationship attributes", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
		return Boolean.TRUE;
	}

	public AbstractToolResult runTool(ToolDTO tool, List<Record> records, List<String> promptInputDefs,
			List<String> promptInputValues) {
		try {
			RunToolCommand cmd = (RunToolCommand) getCommand("runToolCommand");
			Map<String, String> promptInputs = new HashMap<>();
			// Prompt names are lower-cased and paired with values by position. If the values list
			// is shorter, this throws IndexOutOfBoundsException; names that differ only by case
			// keep the last value. If either list is null, the tool runs with no prompt inputs.
			if (promptInputDefs != null && promptInputValues != null) {
				for (int i = 0; i < promptInputDefs.size(); i++) {
					promptInputs.put(promptInputDefs.get(i).toLowerCase(), promptInputValues.get(i));
				}
			}
			cmd.execute(getUser(), tool, records, promptInputs);
			AbstractToolResult results = cmd.getResults();
			return results;
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error running tool", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
	}

	public String loadSourceToolForm(SourceToolDTO tool, EntityTypeDTO entityType) {
		try {
			GetSourceToolParametersCommand toolParmsCommand = (GetSourceToolParametersCommand) getCommand(
					"getSourceToolParametersCommand");
			toolParmsCommand.execute(getUser(), tool, entityType, false);
			return toolParmsCommand.getResults();
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error accessing form", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
	}

	public AbstractToolResult runSourceTool(SourceToolDTO tool, Integer entityTypeId, Integer srcSystemId,
			List<String> promptInputDefs, List<String> promptInputValues) {
		try {
			RunSourceToolCommand cmd = (RunSourceToolCommand) getCommand("runSourceToolCommand");
			Map<String, String> promptInputs = new HashMap<String, String>();
			// Same prompt pairing as runTool: lower-cased names, values matched by index.
			if (promptInputDefs != null && promptInputValues != null) {
				for (int i = 0; i < promptInputDefs.size(); i++) {
					promptInputs.put(promptInputDefs.get(i).toLowerCase(), promptInputValues.get(i));
				}
			}
			cmd.execute(getUser(), tool, entityTypeId, srcSystemId, promptInputs);
			AbstractToolResult results = cmd.getResults();
			return results;
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error running source tool", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
	}

	/**
	 * Looks up the command bean by name and gives it the request's locale from LocaleHolder before
	 * use. A missing bean is logged and its BeansException rethrown unchanged.
	 */
	private AbstractCommand getCommand(String commandName) {
		AbstractCommand cmd = null;
		try {
			cmd = (AbstractCommand) getWebApplicationContext().getBean(commandName);
			Logger.getLogger(getClass()).log(Level.TRACE,
					"Setting locale='" + LocaleHolder.get().toString() + "' for '" + commandName + "';");
			cmd.setDefaultLocale(LocaleHolder.get().toString());
		} catch (BeansException th) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Unable to get Command '" + commandName + "';", th);
			throw th;
		}
		return cmd;
	}

	/**
	 * Retrieve the logged-on user.
	 * 
	 * @return the principal for the logged-in user
	 */
	public DfxPrincipal getUser() {

		// Creates the session if needed, so a principal can be cached even on a first request.
		HttpSession session = FlexContext.getHttpRequest().getSession(true);
		DfxPrincipal user = (DfxPrincipal) session.getAttribute(SESSION_PRINCIPAL);
		if (null == user) {
			try {
				SecurityContext securityContext = SecurityContextHolder.getContext();
				// The principal is built once from the Spring Security context, then cached. This
				// assumes an authenticated request whose principal is a UserDetails.
				UserDetails userDetails = (UserDetails) securityContext.getAuthentication().getPrincipal();
				user = new DfxPrincipal();
				user.setUsername(userDetails.getUsername());
				Logger.getLogger(getClass()).log(Level.DEBUG,
						"Retrieved user id '" + userDetails.getUsername() + "' from the security context");
				PasswordRecoveryUtil pwUtl = (PasswordRecoveryUtil) getWebApplicationContext()
						.getBean("passwordRecoveryUtil");
				// Credentials are attached only when they can be recovered; otherwise the
				// principal has a username but no user id or password.
				PasswordCredential credentials = pwUtl.recoverUserNameAndPassword(securityContext);
				if (null != credentials) {
					user.setUserId(credentials.getUserName());
					user.setPassword(credentials.getPassword());
				}
				/*
				 * Only keep the user's groups that also appear in the set of all
				 * groups known to the identity service.
				 */
				Set<Group> allGroups = identityInformationService.getAllGroups();
				Set<Group> groupMembership = identityInformationService.getGroupsForUser(user.getUsername());
				for (Group aGroup : groupMembership) {
					if (allGroups.contains(aGroup)) {
						user.addGroup(aGroup.getId());
					}
				}
				// The principal is cached only after groups are filled in, so a failure partway
				// leaves nothing cached and the next call tries again.
				session.setAttribute(SESSION_PRINCIPAL, user);
			} catch (Exception th) {
				Logger.getLogger(getClass()).log(Level.ERROR, "Unable to retrieve principal", th);
				// Any failure while building the principal is logged and rethrown as a
				// RuntimeException that carries only the message.
				throw new RuntimeException(th.getMessage());
			}
		}
		return user;
	}

	private WebApplicationContext getWebApplicationContext() {

		// Resolved from the Flex servlet context on every call, so it works only while FlexContext
		// is bound, that is, during a Flex request.
		return WebApplicationContextUtils.getWebApplicationContext(FlexContext.getServletContext());
	}

	/**
	 * Unlike most operations here, the remediation calls let CommandException reach the caller
	 * instead of wrapping it.
	 */
	public RemediationApplication getRemediationApplication() throws CommandException {
		GetRemediationCommand command = (GetRemediationCommand) getCommand("getRemediationCommand");
		command.execute(getUser());
		return command.getResults();
	}

	public List<RemediationUser> getRemediationUsers() throws CommandException {
		GetRemediationUsersCommand command = (GetRemediationUsersCommand) getCommand("getRemediationUsersCommand");
		command.execute(getUser());
		return command.getResults();
	}

	public Integer createRemediation(RemediationTask task, EntityTypeDTO entityType) throws CommandException {
		CreateRemediationCommand command = (CreateRemediationCommand) getCommand("createRemediationCommand");
		command.execute(getUser(), task, entityType);
		return command.getResults();
	}

	/**
	 * Store the given locale in the session, unless it is empty.
	 * 
	 * @param aLocale - the locale to use
	 * @return the given locale
	 */
	public String syncLocale(String aLocale) {

		Logger.getLogger(getClass()).log(Level.DEBUG, "Attempting to force locale to '" + aLocale + "'");
		// A null or empty locale leaves the session unchanged. The string is split into language,
		// country and variant on '_' or '-'; for example, "en_US" becomes language "en" and
		// country "US".
		if (!StringUtils.isEmpty(aLocale)) {
			HttpSession session = FlexContext.getHttpRequest().getSession(true);
			String[] parts = aLocale.split("[_-]", 3);
			session.setAttribute(SESSION_LOCALE, new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : ""));
		}
		return aLocale;
	}

	/**
	 * Retrieve the process control entries for a specified timeframe, <code>age</code>.
	 * 
	 * @param sourceSystemId - the unique identifier for the source affected by the control entry
	 * @param entityTypeId - the unique identifier for the entity type affected by the control entry
	 * @param age - the timeframe within which to search
	 * @return the DTOs for the process control entries matching the criteria
	 */
	public List<ProcessControlEntryDTO> getProcessControls(Integer sourceSystemId, Integer entityTypeId,
			Integer age) {
		// The command's results are copied into a new list, so the caller gets a list the command
		// does not hold.
		List<ProcessControlEntryDTO> results = new ArrayList<>();
		try {
			GetProcessControlCommand cmd = (GetProcessControlCommand) getCommand("getProcessControlCommand");
			cmd.execute(getUser(), sourceSystemId, entityTypeId, age);
			results.addAll(cmd.getResults());
			return results;
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error listing process controls", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
	}
	
	public List<SourceSystemDTO> getSourceSystems() {
		List<SourceSystemDTO> results = new ArrayList<>();
		try {
			LoadSourceSystemsMetadataCommand cmd = (LoadSourceSystemsMetadataCommand) getCommand("loadSourceSystemsMetadataCommand");
			cmd.execute(getUser());
			results.addAll(cmd.getResults());
			return results;
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error loading source system instances", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
	}
	
	public List<EntityTypeDTO> getEntityTypes() {
		List<EntityTypeDTO> results = new ArrayList<>();
		try {
			LoadEntityTypesMetadataCommand cmd = (LoadEntityTypesMetadataCommand) getCommand("loadEntityTypesMetadataCommand");
			cmd.execute(getUser());
			results.addAll(cmd.getResults());
			return results;
		} catch (CommandException ce) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Error loading entity type instances", ce);
			throw new RuntimeException(ce.getMessage(), ce);
		}
	}
}
