/*
 * Data access for remediation work: tasks (also called packages or groups) hold items (topics),
 * and items hold issues, all stored in a relational database and read or written through
 * named-parameter JDBC, with some issues tied to an external workflow service. Read paths such as
 * getRemediationMetadata, getQueueList and getIssues build SQL that uses PostgreSQL-style array
 * operators to drop subject areas whose permission list omits the user, then map rows into model
 * objects and sync workflow-backed issues through workflowDAO. Write paths call stored database
 * functions or direct inserts and updates, may start workflows, and POST the updated issue to the
 * application's status URL. The shared _owners cache is filled by getRemediationOwners, which
 * getIssues, getTopicIssues and createRemediationTask call before getRemediationOwner looks names
 * up. workflowDAO and workflowDefinitionDAO arrive through setters and must be set before any
 * workflow path runs.
 */
package com.ralnoro.dm.remediation.dao;

import com.ralnoro.dm.i18n.remediation.Messages;
import com.ralnoro.dm.remediation.model.RemediationApplication;
import com.ralnoro.dm.remediation.model.RemediationFilterItem;
import com.ralnoro.dm.remediation.model.RemediationIssue;
import com.ralnoro.dm.remediation.model.RemediationIssueType;
import com.ralnoro.dm.remediation.model.RemediationItem;
import com.ralnoro.dm.remediation.model.RemediationMetadata;
import com.ralnoro.dm.remediation.model.RemediationPermission;
import com.ralnoro.dm.remediation.model.RemediationSubjectArea;
import com.ralnoro.dm.remediation.model.RemediationSummaryItem;
import com.ralnoro.dm.remediation.model.RemediationTask;
import com.ralnoro.dm.remediation.model.RemediationUser;
import com.ralnoro.dm.remediation.model.RemediationVersion;
import com.ralnoro.dm.remediation.model.RemediationWorkflow;
import com.ralnoro.dm.workflow.dao.WorkflowDAO;
import com.ralnoro.dm.workflow.dao.WorkflowDefinitionDAO;
import com.ralnoro.dm.workflow.model.TaskImpl;
import com.ralnoro.dm.workflow.model.WorkListDetails;
import com.ralnoro.dm.workflow.model.WorkflowCreateResult;
import com.ralnoro.dm.workflow.model.WorkflowTaskDetail;
import com.ralnoro.svcs.authentication.helper.UserSessionFactory;
import com.ralnoro.svcs.identity.client.Group;
import com.ralnoro.svcs.identity.client.IdentityInformationService;
import com.ralnoro.svcs.identity.client.User;
import com.ralnoro.svcs.userinfo.client.UserInfoServiceInterface;
import com.ralnoro.workflow.framework.client.DataFormatException;
import com.ralnoro.workflow.framework.client.DataObject;
import com.ralnoro.workflow.framework.client.Participant;
import com.ralnoro.workflow.framework.client.ProcessDefinitionInfo;
import com.ralnoro.workflow.framework.client.TaskInfo;
import com.ralnoro.workflow.framework.client.WorkflowServiceException;
import java.net.URLDecoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

/**
 * Extends AbstractJdbcDAO for getJdbcTemplate and the executeSql, executeSqlForInt and
 * executeSqlForLong helpers. The template takes SQL with :name placeholders and a
 * MapSqlParameterSource, and it expands a collection value into one placeholder per element, which
 * the IN (:...) filters rely on. Rows from queryForList come back as maps with case-insensitive
 * column keys, so reading "ID" also finds a column returned as id.
 */
public class RemediationDAO extends AbstractJdbcDAO {
	/**
	 * Workflow client used to create, start and inspect workflows. It is set only through
	 * setWorkflowDAO, so every workflow path fails with a NullPointerException until it is
	 * injected.
	 */
	private WorkflowDAO workflowDAO;
	/**
	 * Supplies the deployed workflow definitions that getWorkflowDefinitionId matches by label. It
	 * is injected through setWorkflowDefinitionDAO.
	 */
	private WorkflowDefinitionDAO workflowDefinitionDAO;
	/**
	 * Looks up user titles and group memberships. getCurrentUser turns the groups into display
	 * names, which the workflow participant matching compares.
	 */
	@Autowired private IdentityInformationService identityInformationService;
	/**
	 * Resolves which users hold the capabilities from getCapabilities. Its map of user name to
	 * display name feeds both the owner cache and the capability checks.
	 */
	@Autowired private UserInfoServiceInterface userInfoService;
	@Autowired private UserSessionFactory userSessionFactory;

	/**
	 * Capability names handed to the user info service. The first two mark users who may change
	 * issues; the third adds users who may only view.
	 */
	public static final String CAPABILITY_ISSUE_ADMINISTRATION = "IssueAdministration";
	public static final String CAPABILITY_ISSUE_MANAGEMENT = "IssueManagement";
	public static final String CAPABILITY_VIEW_APPLICATION = "ViewApplication";

	/**
	 * Element names handed to the stored update function through updateIssueByElement. The
	 * literals used in this class ("note", "priority", "due", "owner", "status" and the workflow_*
	 * names) match these values.
	 */
	public static final String ISSUE_ELEMENT_NAME = "name";
	public static final String ISSUE_ELEMENT_PRIORITY = "priority";
	public static final String ISSUE_ELEMENT_STATUS = "status";
	public static final String ISSUE_ELEMENT_DUE = "due";
	public static final String ISSUE_ELEMENT_OWNER = "owner";
	public static final String ISSUE_ELEMENT_NOTE = "note";
	public static final String ISSUE_ELEMENT_WORKFLOW_DEFINITION_ID = "workflow_definition_id";
	public static final String ISSUE_ELEMENT_WORKFLOW_OWNER = "workflow_owner";
	public static final String ISSUE_ELEMENT_WORKFLOW_COMPLETED = "workflow_completed";
	public static final String ISSUE_ELEMENT_WORKFLOW_STATUS = "workflow_status";
	public static final String ISSUE_ELEMENT_WORKFLOW_STARTED = "workflow_started";

	/**
	 * Values placed in exceptionIssueElement to tell the caller which field of an issue failed.
	 * updateRemediationIssue uses the same literal strings.
	 */
	public static final String EXCEPTION_ISSUE_ELEMENT_IMPORTANCE = "importance";
	public static final String EXCEPTION_ISSUE_ELEMENT_DUE_DATE = "due date";
	public static final String EXCEPTION_ISSUE_ELEMENT_STATUS = "status";
	public static final String EXCEPTION_ISSUE_ELEMENT_WORKFLOW_NAME = "workflow name";

	/**
	 * Exception types named after HTTP statuses. The update and create methods put the matching
	 * literal into their result maps for the caller to translate.
	 */
	public static final String EXCEPTION_TYPE_INTERNAL_SERVER_ERROR = "INTERNAL_SERVER_ERROR";
	public static final String EXCEPTION_TYPE_FORBIDDEN = "FORBIDDEN";
	public static final String EXCEPTION_TYPE_METHOD_NOT_ALLOWED = "METHOD_NOT_ALLOWED";
	public static final String EXCEPTION_TYPE_NOT_FOUND = "NOT_FOUND";
	public static final String EXCEPTION_TYPE_BAD_REQUEST = "BAD_REQUEST";

	/**
	 * Exception areas naming the part of a request that failed. createRemediationTask and
	 * updateRemediationIssue use the same literal strings.
	 */
	public static final String EXCPETION_AREA_GROUP = "GROUP";
	public static final String EXCPETION_AREA_TOPIC = "TOPIC";
	public static final String EXCPETION_AREA_NEW_ISSUE = "NEW_ISSUE";
	public static final String EXCPETION_AREA_NEW_ISSUE_WORKFLOW = "NEW_ISSUE_WORKFLOW";
	public static final String EXCPETION_AREA_UPDATE_ISSUE_WORKFLOW = "UPDATE_ISSUE_WORKFLOW";
	public static final String EXCPETION_AREA_UPDATE_ISSUE = "UPDATE_ISSUE";
	public static final String EXCPETION_AREA_WORKFLOW = "WORKFLOW";
	public static final String EXCPETION_AREA_APPLICATION = "APPLICATION";
	public static final String EXCPETION_AREA_SUBJECT_AREA = "SUBJECT_AREA";

	/**
	 * Stored remediation status ids. They line up with the Status enum below, and the SQL filters
	 * IN (1,2,5) select open, in-progress and in-workflow issues.
	 */
	public static final int ISSUE_STATUS_OPEN = 1;
	public static final int ISSUE_STATUS_INPROGRESS = 2;
	public static final int ISSUE_STATUS_CLOSED = 3;
	public static final int ISSUE_STATUS_REJECTED = 4;
	public static final int ISSUE_STATUS_WORKFLOW = 5;

	public static final int PACKAGE_VIEW = 1;
	public static final int ITEM_VIEW = 2;
	public static final int ISSUE_VIEW = 3;

	// Cache of known owners, keyed by user name
	private Map<String, RemediationUser> _owners = new HashMap<String, RemediationUser>();

	/**
	 * Administration and management are always included; view-only holders are added only when
	 * includeReadOnly is true. A null argument fails on unboxing.
	 */
	private List<String> getCapabilities(Boolean includeReadOnly) throws Exception {
		List<String> capabilities = new ArrayList<String>();
		capabilities.add(CAPABILITY_ISSUE_ADMINISTRATION);
		capabilities.add(CAPABILITY_ISSUE_MANAGEMENT);
		
		if(includeReadOnly)
			capabilities.add(CAPABILITY_VIEW_APPLICATION);
		
		return capabilities;
	}
	
	/**
	 * Keys of the returned map are user names and values are display names, as
	 * getRemediationOwners reads them. false asks only for users who may change issues; true also
	 * includes viewers.
	 */
	private Map<String, String> getRemedationUsers(Boolean includeReadOnly) throws Exception {
		return userInfoService.getCapableUsers(getCapabilities(includeReadOnly));
	}

	/**
	 * Returns one fresh RemediationUser per capable user, viewers included, and refreshes the
	 * _owners cache that getRemediationOwner reads. The identity service is queried once per user,
	 * so the cost grows with the number of capable users.
	 */
	public List<RemediationUser> getRemediationOwners(String locale) throws Exception {
		List<RemediationUser> owners = new ArrayList<RemediationUser>();

		for (Map.Entry<String, String> user : getRemedationUsers(true).entrySet()) {
			RemediationUser owner = new RemediationUser();
			
			User userDetail = identityInformationService.getUser(user.getKey());
			owner.name = user.getKey();
			owner.displayName = user.getValue();

			// A missing or empty display name falls back to the user name, so a user "jdoe" with
			// no display name shows as "jdoe".
			if (user.getValue() == null || user.getValue().isEmpty()) owner.displayName = owner.name;
			// Without a title from the identity service, the title becomes an empty string and the
			// miss is logged at debug level only.
			if (userDetail != null && userDetail.getTitle() != null)
				owner.title = userDetail.getTitle();
			else {
				owner.title = "";
				Logger.getLogger(getClass()).log(Level.DEBUG, "Unable to retreive user details from identityInformationService for " + user.getKey(), null);
			}
			// The first sighting caches this object itself. Later refreshes keep the cached object
			// and copy only a changed display name, so a title cached earlier is not replaced.
			if (!_owners.containsKey(owner.name))
				_owners.put(owner.name, owner);
			else {
				RemediationUser o = _owners.get(owner.name);
				if (!o.displayName.equals(owner.displayName)) o.displayName = owner.displayName;
			}

			owners.add(owner);
		}
		return owners;
	}

	/**
	 * Resolves a stored owner name to a user for display. Null, empty or "(unassigned)" give a new
	 * placeholder named "unassigned" and shown as "(unassigned)". A cached name returns the shared
	 * cached object, so changing that object changes the cache. Any other name gives a new user
	 * shown as "(unknown)", which is what every name resolves to until getRemediationOwners has
	 * filled the cache.
	 */
	public RemediationUser getRemediationOwner(String username) throws Exception {
		RemediationUser owner = new RemediationUser();

		if (username == null || username.equals("(unassigned)") || username.isEmpty()) {
			owner.name = "unassigned";
			owner.displayName = "(unassigned)";
		} else {
			owner = _owners.containsKey(username) ? _owners.get(username) : new RemediationUser();
			// Cached entries always carry a name, so only the fresh object from a cache miss
			// reaches this branch.
			if (owner.name == null) {
				owner.name = username;
				owner.displayName = "(unknown)";
			}
		}

		return owner;
	}

	/**
	 * Returns true when the user is not among holders of the administration or management
	 * capability, that is, when the user may at most view. The update and create paths refuse such
	 * users.
	 */
	public Boolean hasViewOnlyCapability(String username) throws Exception {
		Map<String, String> users = getRemedationUsers(false);
		return !users.containsKey(username);
	}

	/**
	 * Returns true when the user holds none of the three capabilities, viewers included.
	 */
	public Boolean hasRemediationCapabilities(String username) throws Exception {
		Map<String, String> users = getRemedationUsers(true);
		return !users.containsKey(username);
	}

	/**
	 * Decides access to one subject area. An area with no permission rows is open: hasPermission
	 * is true and readOnly false. An area with rows but none for this user gives hasPermission
	 * false and readOnly true. A listed user gets hasPermission true and the row's read_only flag.
	 * Example: with rows for ann (read-only) and bob, ann gets true/true, bob true/false and carl
	 * false/true. A null username throws once any row exists.
	 */
	public RemediationPermission getUserSubjectAreaPermission(String username, int subjectAreaId) throws Exception {

		MapSqlParameterSource parameters = new MapSqlParameterSource();

		parameters.addValue("subjectAreaId", subjectAreaId);
		String sql = "SELECT * FROM sas_rem_subject_area_permissions WHERE subject_area_id = :subjectAreaId";

		List<Map<String, Object>> itemRows = getJdbcTemplate().queryForList(sql, parameters);

		// Any row at all marks the area as restricted to its listed users.
		Boolean subjectAreaHasPermissions = (itemRows != null && itemRows.size() > 0);

		Boolean readonly = false;
		String name = null;

		for (Map<String,Object> itemRow : itemRows) {
			// Rows are matched on the exact user name, and the first match wins.
			if (!username.equals((String)itemRow.get("name"))) continue;

			name = (String)itemRow.get("name");
			readonly = (Boolean)itemRow.get("read_only");
			break;
		}

		RemediationPermission permission = new RemediationPermission();
		permission.name = username;

		if (subjectAreaHasPermissions && name == null) {
			permission.hasPermission = false;
			permission.readOnly = true;
		} else {
			permission.hasPermission = true;
			permission.readOnly = readonly;
		}

		return permission;
	}

	/**
	 * Finds the named user among all capable users, viewers included, and fills the name, display
	 * name, title and the trimmed display names of the user's groups. An unknown name returns an
	 * empty RemediationUser whose name and groups stay unset.
	 */
	public RemediationUser getCurrentUser(String name, String locale) throws Exception {
		RemediationUser u = new RemediationUser();

		for (Map.Entry<String, String> user : getRemedationUsers(true).entrySet()) {
			if (!user.getKey().equals(name)) continue;
			
			User userDetail = identityInformationService.getUser(user.getKey());

		    u.name = user.getKey();
			u.displayName = user.getValue();
			if (user.getValue() == null || user.getValue().isEmpty()) u.displayName = u.name;
			if (userDetail != null && userDetail.getTitle() != null)
				u.title = userDetail.getTitle();
			else {
				u.title = "";
				Logger.getLogger(getClass()).log(Level.DEBUG, Messages.msgUnableToGetUserDetails(locale), null);
			}

			// Group display names, not ids, are collected; the workflow ownership checks compare
			// them with participant names.
			List<String> groupList = new ArrayList<String>();
			Set<Group> groups = identityInformationService.getGroupsForUser(user.getKey());
			for (Group group : groups)
				groupList.add(group.getDisplayName().trim());

			u.groups = groupList;
			break;
		}

		return u;
	}

	/**
	 * Builds the main page model: one page of issues, the distinct items and tasks those issues
	 * belong to, and the per-category filter counts. Inputs default to start 0, 500 issues, newest
	 * first, with closed and rejected issues hidden. A "filter" map is turned into a WHERE
	 * fragment and a parameter map by createFilterSql before the issue query runs.
	 */
	public RemediationMetadata getRemediationMetadata(Map<String, Object> inputs) throws Throwable {
		String name = inputs.containsKey("name") ? (String)inputs.get("name") : "";
		String locale = inputs.containsKey("locale") ? (String)inputs.get("locale") : "";
		// Values are unboxed through casts, so a supplied key must hold the matching wrapper type;
		// a present but null start fails here.
		int start = inputs.containsKey("start") ? (int)inputs.get("start") : 0;
		int issueLimit = inputs.containsKey("issueLimit") ? (int)inputs.get("issueLimit") : 500;
		boolean showNewIssuesFirst = inputs.containsKey("showNewIssuesFirst") ? (boolean)inputs.get("showNewIssuesFirst") : true;
		boolean hideClosedRejectedIssues = inputs.containsKey("hideClosedRejectedIssues") ? (boolean)inputs.get("hideClosedRejectedIssues") : true;
		Map<String, Object> filter = inputs.containsKey("filter") ? (Map<String, Object>)inputs.get("filter") : null;

		Map<String, Object> issueInputs = new HashMap<String, Object>();

		issueInputs.put("start", start);
		issueInputs.put("limit", issueLimit);
		issueInputs.put("username", name);
		issueInputs.put("locale", locale);
		issueInputs.put("showNewIssuesFirst", showNewIssuesFirst);
		issueInputs.put("hideClosedRejectedIssues", hideClosedRejectedIssues);

		String filterSql = "";
		Map<String, Object> filterMap = new HashMap<String, Object>();

		// Without a filter, no "filter" or "filterMap" key reaches getIssues, so it pages over all
		// visible issues.
		if(filter != null) {
			filterMap = createFilterSql(filter, name);
			filterSql = filterMap.containsKey("filterSQL") ? (String)filterMap.get("filterSQL") : "";
			issueInputs.put("filter", filterSql);
			issueInputs.put("filterMap", filterMap);
		}

		List<Integer> itemIdList = new ArrayList<Integer>();
		RemediationMetadata metadata = new RemediationMetadata();
		metadata.items = new ArrayList<RemediationItem>();

		metadata.issues = new ArrayList<RemediationIssue>();
		// getIssues gives each issue its own parent item and task objects, built from the same
		// row, so the loops below collapse them by id. Example: issues 9 and 8 both under item 3
		// add item 3 once, taken from issue 9 when newest issues come first.
		metadata.issues = getIssues(issueInputs);
		for (RemediationIssue issue : metadata.issues) {
			RemediationItem item = (RemediationItem)issue.getParent();
			if (item != null) {
				if(!itemIdList.contains(item.getId())) {
					metadata.items.add(item);
					itemIdList.add(item.getId());
				}
			}
		}

		// Tasks are collected the same way, from the parents of the distinct items, in first-seen
		// order.
		List<Integer> packageIdList = new ArrayList<Integer>();
		metadata.packages = new ArrayList<RemediationTask>();
		for (RemediationItem item : metadata.items) {
			RemediationTask task = (RemediationTask)item.getParent();
			if (task != null) {
				if(!packageIdList.contains(task.getId())) {
					metadata.packages.add(task);
					packageIdList.add(task.getId());
				}
			}
		}

		// getFilterItems reads filterMap without a null check, so the empty map created above is
		// passed even when no filter was given.
		issueInputs.put("filterMap", filterMap);
		metadata.filterItems = getFilterItems(issueInputs);

		return metadata;
	}

    /**
     * Returns tasks visible to username, each optionally with its items. The permission subquery
     * gathers the user names of each restricted subject area and excludes areas whose list lacks
     * the user, so areas without permission rows stay visible. A packageId selects one task.
     * Otherwise the tasks are paged by create date, optionally limited to packageIdList; or, when
     * appKey, application, subjectArea or issueId is given, matching items are found first through
     * getItem and only their tasks come back. The search branch writes itemId, appKey,
     * includeIssues, locale and username into the caller's map.
     */
    public List<RemediationTask> getQueueList(java.util.Map<String,Object> inputs) throws Exception{

        int packageId = inputs.containsKey("packageId") ? (int)inputs.get("packageId") : -1;
        int start = inputs.containsKey("start") ? (int)inputs.get("start") : 0;
        int limit = inputs.containsKey("limit") ? (int)inputs.get("limit") : 500;
        // A present but null issueId counts as absent (-1).
        int issueId = inputs.containsKey("issueId") ? (inputs.get("issueId") == null ? -1 : (int)inputs.get("issueId")) : -1;
        String name = inputs.containsKey("name") ? (String)inputs.get("name") : "";
        String username = inputs.containsKey("username") ? (String)inputs.get("username") : "";
        Boolean includeItems = inputs.containsKey("includeItems") ? (Boolean)inputs.get("includeItems") : true;
        // Task ids to restrict to. The search branch below adds the task ids of matching items to
        // this same list, which may be the caller's.
        List<Integer> packageIdList = inputs.containsKey("packageIdList") ? (List<Integer>)inputs.get("packageIdList") : new ArrayList<>();
        
        
        String ids = StringUtils.collectionToDelimitedString(packageIdList,",");

        String application = inputs.containsKey("application") ? (inputs.get("application") == null ? "" : (String)inputs.get("application")) : "";
        String subjectArea = inputs.containsKey("subjectArea") ? (inputs.get("subjectArea") == null ? "" : (String)inputs.get("subjectArea")) : "";
        String appKey = inputs.containsKey("appKey") ? (inputs.get("appKey") == null ? "" : (String)inputs.get("appKey")) : "";
        String locale = inputs.containsKey("locale") ? (String)inputs.get("locale") : "";

        String inSQL = "";
        String sql = "";

        //exclude tasks in subject areas whose permission list does not include the user
        sql = "SELECT rp.id, rp.name, rp.description, rp.create_date, rp.created_by, " +
                " rp.modified_date, rp.modified_by, ra.id AS application_id, ra.interface_get_url, ra.interface_put_url," +
                " ra.interface_status_url, ra.interface_type, ra.name AS application, rsa.id AS subject_area_id, rsa.name AS subject_area," +
                " ruf1.label AS field1_label, ruf2.label AS field2_label, ruf3.label AS field3_label" +
                " FROM sas_rem_tasks rp" +
                " JOIN sas_rem_applications ra ON rp.remediation_application_id = ra.id" +
                " JOIN sas_rem_subject_areas rsa ON rp.remediation_subject_area_id = rsa.id" +
                " LEFT JOIN sas_rem_user_field_labels ruf1 ON rp.id = ruf1.remediation_task_id AND ruf1.index = 1" +
                " LEFT JOIN sas_rem_user_field_labels ruf2 ON rp.id = ruf2.remediation_task_id AND ruf2.index = 2" +
                " LEFT JOIN sas_rem_user_field_labels ruf3 ON rp.id = ruf3.remediation_task_id AND ruf3.index = 3" +
                " WHERE rsa.id NOT IN (SELECT subject_area_id FROM (SELECT array_agg(name) AS name, subject_area_id FROM sas_rem_subject_area_permissions group by subject_area_id) p WHERE NOT array[name]::character varying[] @> array[ :username ]::character varying[])";
        
        Map<Integer,RemediationItem> itemMap = new HashMap<>();
        
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        // A packageId takes priority: packageIdList and the search inputs are then ignored, and no
        // paging clause is added.
        if (packageId > -1){
            parameters.addValue("packageId",packageId);
            sql = sql + " AND rp.id = :packageId";
        }else{
            // In the plain branch this list restricts the paged tasks. In the search branch inSQL
            // is not used; the id list is rebuilt after the items' task ids are added.
            if (packageIdList.size() > 0){
                inSQL = " AND rp.id IN (" + ids + ")";
            }
            // With no search input, tasks are paged directly, oldest created first.
            if (appKey.isEmpty() && application.isEmpty() && subjectArea.isEmpty() && issueId == -1){
                sql = sql + inSQL + " ORDER BY rp.create_date OFFSET :start LIMIT :limit";
            }else{
                int itemId = -1;
                // An issue id narrows the search to the item holding that issue. The id is an int,
                // so inlining it adds only digits.
                if (issueId > 0){
                    itemId = executeSqlForInt("SELECT remediation_item_id FROM SAS_REM_ISSUES_VW WHERE id = " + issueId,new MapSqlParameterSource());
                }

                // These keys steer getItem: itemId -1 means no single item, and includeIssues
                // loads each item's issues so that the task counts can be summed below.
                inputs.put("itemId",itemId);
                inputs.put("appKey",appKey);
                inputs.put("includeIssues",true);
                inputs.put("locale",locale);
                inputs.put("username",username);

                // Every matching item is read; start and limit page the tasks below.
                Map<String,Object> itemQueryInputs = new HashMap<>(inputs);
                itemQueryInputs.put("start",0);
                itemQueryInputs.put("limit",Integer.MAX_VALUE);
                // getItem applies the same subject-area exclusion for username.
                List<RemediationItem> items = getItem(itemQueryInputs);
                for (RemediationItem item : items){
                    // Items are indexed by their task id for the per-task assembly in the loop
                    // below, and each new task id joins packageIdList.
                    itemMap.put(item.getRemediationTaskId(),item);
                    if (!packageIdList.contains(item.getRemediationTaskId())){
                        packageIdList.add(item.getRemediationTaskId());
                    }
                }

                // Paging applies to the tasks, not to the items read above.
                if (packageIdList.size() > 0){
                    ids = StringUtils.collectionToDelimitedString(packageIdList,",");
                    sql = sql + " AND rp.id IN (" + ids + ")" + " ORDER BY rp.create_date OFFSET :start LIMIT :limit";
                }else{
                    // When no item matched, the query can return no rows, so the result is an
                    // empty list.
                    sql = "SELECT t.* FROM SAS_REM_TASK_VW t WHERE 1=0";
                }
            }
        }
        
        // username feeds the permission subquery; start and limit serve the paging clauses of the
        // plain and search branches.
        parameters.addValue("name",name);
        parameters.addValue("username",username);
        parameters.addValue("start",start);
        parameters.addValue("limit",limit);

        // Timestamps become text with milliseconds and the numeric zone offset from Z, followed by
        // a literal Z character.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ'Z'");

        List<RemediationTask> tasks = new ArrayList<>();
        List<Map<String, Object>> rows = getJdbcTemplate().queryForList(sql,parameters);

        for (Map<String, Object> taskRow : rows) {
            List<Integer> groupIdList = new ArrayList<>();
            RemediationTask task = new RemediationTask();
            task.setId((Integer) taskRow.get("ID"));
            task.setName((String) taskRow.get("NAME"));
            task.setDescription((String) taskRow.get("DESCRIPTION"));
            task.setApplication((String) taskRow.get("APPLICATION"));
            task.setApplicationId((Integer) taskRow.get("APPLICATION_ID"));
            task.setSubjectArea((String) taskRow.get("SUBJECT_AREA"));
            task.setSubjectAreaId((Integer) taskRow.get("SUBJECT_AREA_ID"));
            // Counts start at zero. Only the search branch adds item counts, so in the other
            // branches they stay zero.
            task.setCompleted(0);
            task.setIssueCount(0);
            task.setCreateDate((java.sql.Timestamp) taskRow.get("CREATE_DATE"));
            task.setCreatedTimeStamp(task.getCreateDate() != null ? formatter.format(task.getCreateDate()) : null );
            task.setCreatedBy((String) taskRow.get("CREATED_BY"));
            task.setModifiedDate((java.sql.Timestamp) taskRow.get("MODIFIED_DATE"));
            task.setModifiedTimeStamp(task.getModifiedDate() != null ? formatter.format(task.getModifiedDate()): null);
            task.setModifiedBy((String) taskRow.get("MODIFIED_BY"));

            task.setField1Label((String) taskRow.get("FIELD1_LABEL"));
            task.setField2Label((String) taskRow.get("FIELD2_LABEL"));
            task.setField3Label((String) taskRow.get("FIELD3_LABEL"));
            // Only non-empty labels enter the map, keyed "1" to "3" by field position.
            task.setUserDefinedFieldLabels(new HashMap<>());

            if (task.getField1Label() != null && !task.getField1Label().isEmpty()){
                task.getUserDefinedFieldLabels().put("1",task.getField1Label());
            }
            if (task.getField2Label() != null && !task.getField2Label().isEmpty()){
                task.getUserDefinedFieldLabels().put("2",task.getField2Label());
            }
            if (task.getField3Label() != null && !task.getField3Label().isEmpty()){
                task.getUserDefinedFieldLabels().put("3",task.getField3Label());
            }

            // getGroupTopics takes a list of ids; here it holds only this task.
            groupIdList.add(task.getId());

            Map<String,Object> itemInputs = new HashMap<>();
            itemInputs.put("locale",locale);

            if (includeItems){
                // Without search inputs, the task's items are loaded through getGroupTopics with
                // its defaults: the first 500 items, together with their issues.
                if (appKey.isEmpty() && application.isEmpty() && subjectArea.isEmpty() && issueId == -1){
                    task.setItems(getGroupTopics(groupIdList, "GROUP",itemInputs));
                }else{
                    List<RemediationItem> result = new ArrayList<>();
                    // Search branch: the task keeps only the items found by the search, and its
                    // counts are the sums of theirs. Example: one item with 4 issues, 1 completed,
                    // gives the task 4 and 1 on top of the zero start.
                    for (RemediationItem item : itemMap.values()){
                        if (item.getRemediationTaskId() == task.getId()){
                            result.add(item);
                            int issueCount = task.getIssueCount();
                            int completedIssueCount = task.getCompleted();
                            task.setIssueCount(issueCount + item.getIssueCount());
                            task.setCompleted(completedIssueCount + item.getCompleted());
                        }
                    }
                    task.setItems(result);
                }
                // itemCount is set only when items were loaded.
                task.setItemCount(task.getItems().size());
            }
            try {
                tasks.add(task);
            }catch (Exception e){
                String msg = Messages.msgUnableToGetPackageList(locale);
                Logger.getLogger(getClass()).log(Level.ERROR,msg,e);
            }
        }
        return tasks;
    }

    /**
     * Returns the newest open, in-progress and in-workflow issues visible to name, at most limit
     * rows in descending id order. Each row is a map with id, name (the issue type), age,
     * application, parent (the item name) and type 'ISSUE'.
     */
    public List<Map<String,Object>> getPortletList(String name, int limit) throws Exception{

        //exclude issues in subject areas whose permission list does not include the user
        String sql = "SELECT id,"
                + " issue AS name,"
                + "age,"
                + "application, "
                + "remediation_item_name AS PARENT, 'ISSUE' AS type "
                + "FROM sas_rem_issues_vw WHERE remediation_status_id IN (1,2,5) "
                + "AND subject_area_id NOT IN (SELECT subject_area_id FROM (SELECT array_agg(name) AS name, subject_area_id FROM sas_rem_subject_area_permissions group by subject_area_id) p WHERE NOT array[name]::character varying[] @> array[ :name ]::character varying[])"
                + " ORDER BY ID DESC LIMIT :limit";

        MapSqlParameterSource parameters = new MapSqlParameterSource();

        parameters.addValue("name",name);
        parameters.addValue("limit",limit);

        return getJdbcTemplate().queryForList(sql,parameters);
    }

    /**
     * Turns the UI filter into SQL over the issues view aliased v. Each key is a category:
     * "contains" holds search text, and every other category holds a map of selected values.
     * Conditions are chained with " WHERE " first and " AND " after, in the filter map's iteration
     * order. The returned map holds the bound values, each category's fragment under its own key
     * (statusSql, ownerSql and so on) for getFilterItems, and the whole clause under "filterSQL"
     * for getIssues.
     */
    private Map<String,Object> createFilterSql(Map<String,Object> filter, String username) throws Exception{

        StringBuilder sqlStringBuilder = new StringBuilder();
        String statusSql = "";
        String importanceSql = "";
        String ownerSql = "";
        String applicationSql = "";
        String issueTypeSql = "";
        String subjectAreaSql = "";
        String ageSql = "";
        String dueDateSql = "";
        String createdDateSql = "";
        String modifiedDateSql = "";

        Map<String,Object> filterMap = new HashMap<>();
        for (Map.Entry<String,Object> entry : filter.entrySet()){
            String category = entry.getKey();
            if ( category.equals("contains")){
                String v = (String)entry.getValue();
                // The search text arrives URL-encoded and is decoded as UTF-8, so "a%20b" becomes
                // "a b".
                v = URLDecoder.decode(v,"UTF-8");
                if (v != null && !v.isEmpty()){
                    // Backslashes are doubled so that each one matches itself instead of acting as
                    // the LIKE escape character. getFilterMapSqlParameterSource later wraps the
                    // value in % signs, so "a\b" is bound as "%a\\b%".
                    v = v.replace("\\", "\\\\");
                    filterMap.put("containsString",v);
                    if (sqlStringBuilder.length() == 0){
                        sqlStringBuilder.append(" WHERE (");
                    }else{
                        sqlStringBuilder.append(" AND (");
                    }
                    // The text is compared case-insensitively against the item, task, issue,
                    // status, owner, note, field, application, subject area and user columns.
                    sqlStringBuilder.append("upper(v.REMEDIATION_ITEM_NAME) LIKE upper(:containsString)");
                    sqlStringBuilder.append(" OR upper(v.REMEDIATION_TASK_NAME) LIKE upper(:containsString)");
                    sqlStringBuilder.append(" OR upper(v.ISSUE) LIKE upper(:containsString)");
                    sqlStringBuilder.append(" OR upper(v.STATUS) LIKE upper(:containsString)");
                    sqlStringBuilder.append(" OR upper(v.WORKFLOW_STATUS) LIKE upper(:containsString)");
                    sqlStringBuilder.append(" OR upper(v.OWNER) LIKE upper(:containsString)");
                    sqlStringBuilder.append(" OR upper(v.NOTE) LIKE upper(:containsString)");
                    sqlStringBuilder.append(" OR upper(v.USER_DEFINED_FIELD_1) LIKE upper(:containsString)");
                    sqlStringBuilder.append(" OR upper(v.USER_DEFINED_FIELD_2) LIKE upper(:containsString)");
                    sqlStringBuilder.append(" OR upper(v.USER_DEFINED_FIELD_3) LIKE upper(:containsString)");
                    sqlStringBuilder.append(" OR upper(v.APPLICATION) LIKE upper(:containsString)");
                    sqlStringBuilder.append(" OR upper(v.SUBJECT_AREA) LIKE upper(:containsString)");
                    sqlStringBuilder.append(" OR upper(v.CREATED_BY) LIKE upper(:containsString)");
                    sqlStringBuilder.append(" OR upper(v.MODIFIED_BY) LIKE upper(:containsString)");
                    // Id and age are compared as text without upper, so "12" matches ids such as
                    // 120 or 312.
                    sqlStringBuilder.append(" OR cast(v.ID as varchar) LIKE :containsString");
                    sqlStringBuilder.append(" OR cast(v.AGE as varchar) LIKE :containsString");
                    sqlStringBuilder.append(")");
                }
                // containsSql is the whole clause built so far, including any category handled
                // before "contains".
                filterMap.put("containsSql",sqlStringBuilder.toString());

            }else {
                // The category's selections are read as a map. Only its values matter, except for
                // the "end" key that the date ranges check.
                Map<Integer, Object> f = (HashMap)entry.getValue();
                // The values "status.1" to "status.5" select stored status ids. Any other
                // "status.X" is taken as workflow status label X and bound as workflowStatus0,
                // workflowStatus1 and so on.
                if (category.equals("status")) {

                    if (sqlStringBuilder.length() == 0){
                        sqlStringBuilder.append(" WHERE ");
                    }else{
                        sqlStringBuilder.append(" AND ");
                    }

                    StringBuilder statusStringBuilder = new StringBuilder();
                    statusStringBuilder.append(" (");
                    int workflowStatusIndex = 0;
                    for (Map.Entry<Integer, Object> fentry : f.entrySet()) {
                        String fd = (String) fentry.getValue();
                        if (fd.equals("status.1")) {
                            statusStringBuilder.append("v.REMEDIATION_STATUS_ID = 1");
                        } else if (fd.equals("status.2")) {
                            statusStringBuilder.append("v.REMEDIATION_STATUS_ID = 2");
                        } else if (fd.equals("status.3")) {
                            statusStringBuilder.append("v.REMEDIATION_STATUS_ID = 3");
                        } else if (fd.equals("status.4")) {
                            statusStringBuilder.append("v.REMEDIATION_STATUS_ID = 4");
                        } else if (fd.equals("status.5")) {
                            statusStringBuilder.append("v.REMEDIATION_STATUS_ID = 5");
                        } else {
                            String workflowStatus = fd.replace("status.", "");
                            String workflowStatusParameter = "workflowStatus" + workflowStatusIndex++;
                            filterMap.put(workflowStatusParameter, workflowStatus);
                            statusStringBuilder.append("v.WORKFLOW_STATUS = :" + workflowStatusParameter);
                        }
                        // With several values, every condition gets " OR ", and the last one is
                        // turned into the closing parenthesis below; with one value the
                        // parenthesis closes at once. Example: status.1 and status.Review give, in
                        // map order, " (v.REMEDIATION_STATUS_ID = 1 OR v.WORKFLOW_STATUS =
                        // :workflowStatus0)".
                        if (f.entrySet().size() > 1) {
                            statusStringBuilder.append(" OR ");
                        }else{
                            statusStringBuilder.append(")");
                        }
                    }
                    // replaceAll takes a regular expression, and the $ anchors it so that only the
                    // trailing " OR " is replaced.
                    statusSql = statusStringBuilder.toString().replaceAll(" OR $",")");
                    sqlStringBuilder.append(statusSql);
                    filterMap.put("statusSql",statusSql);
                }else if (category.equals("importance")) {

                    if (sqlStringBuilder.length() == 0){
                        sqlStringBuilder.append(" WHERE ");
                    }else{
                        sqlStringBuilder.append(" AND ");
                    }

                    StringBuilder importanceStringBuilder = new StringBuilder();
                    importanceStringBuilder.append(" (");
                    // The values "importance.0" to "importance.5" map to priorities 0 to 5 and are
                    // joined exactly as the status values are.
                    for (Map.Entry<Integer, Object> fentry : f.entrySet()){
                        String fd = (String)fentry.getValue();
                        if (fd.equals("importance.1")){
                            importanceStringBuilder.append("v.PRIORITY = 1");
                        }else if (fd.equals("importance.2")){
                            importanceStringBuilder.append("v.PRIORITY = 2");
                        }else if (fd.equals("importance.3")){
                            importanceStringBuilder.append("v.PRIORITY = 3");
                        }else if (fd.equals("importance.4")){
                            importanceStringBuilder.append("v.PRIORITY = 4");
                        }else if (fd.equals("importance.5")){
                            importanceStringBuilder.append("v.PRIORITY = 5");
                        }else if (fd.equals("importance.0")){
                            importanceStringBuilder.append("v.PRIORITY = 0");
                        }
                        if (f.entrySet().size() > 1){
                            importanceStringBuilder.append(" OR ");
                        }else{
                            importanceStringBuilder.append(")");
                        }
                    }
                    importanceSql = importanceStringBuilder.toString().replaceAll(" OR $",")");
                    sqlStringBuilder.append(importanceSql);
                    filterMap.put("importanceSql",importanceSql);

                }else if (category.equals("owner")) {

                    if (sqlStringBuilder.length() == 0){
                        sqlStringBuilder.append(" WHERE ");
                    }else{
                        sqlStringBuilder.append(" AND ");
                    }

                    StringBuilder ownerStringBuilder = new StringBuilder();
                    ownerStringBuilder.append(" (");
                    int ownerIndex = 0;
                    for (Map.Entry<Integer, Object> fentry : f.entrySet()){

                        // Each selected value is an owner name or one of three markers.
                        // "(unassigned)" matches blank, null or literal unassigned owners;
                        // "(unknown)" matches owners outside the capable users; "owner.assigned"
                        // adds no condition.
                        String assignee = (String)fentry.getValue();

                        if (assignee.equals("(unassigned)")) {
                            ownerStringBuilder.append("(v.OWNER = '(unassigned)' OR v.OWNER = '' OR v.OWNER IS NULL)");
                        }else if (!assignee.equals("owner.assigned")) {
                            if (assignee.equals("(unknown)")) {
                                ownerStringBuilder.append(getUnknowRemediationOwnersSql());
                            }else {
                                // Real owner names are bound as ownerParameter0, ownerParameter1
                                // and so on, which getFilterMapSqlParameterSource picks up by
                                // pattern.
                                String ownerParameter = "ownerParameter" + ownerIndex++;
                                filterMap.put(ownerParameter, assignee);
                                ownerStringBuilder.append("v.OWNER = :" + ownerParameter);
                            }
                        }

                        // Example: "(unassigned)" and "bob" give " ((v.OWNER = '(unassigned)' OR
                        // v.OWNER = '' OR v.OWNER IS NULL) OR v.OWNER = :ownerParameter0)" once
                        // the last " OR " is replaced.
                        if (!assignee.equals("owner.assigned")){
                            ownerStringBuilder.append(" OR ");
                        }
                    }
                    // The trailing " OR " becomes the closing paren here; when only "owner.assigned"
                    // was selected, no owner restriction applies.
                    ownerSql = ownerStringBuilder.length() > 2 ? ownerStringBuilder.toString().replaceAll(" OR $",")") : " (1=1)";
                    sqlStringBuilder.append(ownerSql);
                    filterMap.put("ownerSql",ownerSql);
                }else if (category.equals("application")) {

                    if (sqlStringBuilder.length() == 0){
                        sqlStringBuilder.append(" WHERE ");
                    }else{
                        sqlStringBuilder.append(" AND ");
                    }

                    StringBuilder applicationStringBuilder = new StringBuilder();
                    // The selected names are bound as one collection, which the template expands
                    // into one placeholder per name. Subject areas and issue types below use the
                    // same pattern.
                    applicationStringBuilder.append("v.APPLICATION IN (:applicationParameters)");
                    filterMap.put("applicationParameters",f.values());
                    applicationSql = applicationStringBuilder.toString();
                    filterMap.put("applicationSql",applicationSql);
                    sqlStringBuilder.append(applicationSql);


                }else if (category.equals("subjectArea")) {

                    if (sqlStringBuilder.length() == 0){
                        sqlStringBuilder.append(" WHERE ");
                    }else{
                        sqlStringBuilder.append(" AND ");
                    }

                    StringBuilder subjectAreaStringBuilder = new StringBuilder();
                    subjectAreaStringBuilder.append("v.SUBJECT_AREA IN (:subjectAreaParameters)");
                    filterMap.put("subjectAreaParameters",f.values());
                    subjectAreaSql = subjectAreaStringBuilder.toString();
                    filterMap.put("subjectAreaSql",subjectAreaSql);
                    sqlStringBuilder.append(subjectAreaSql);

                }else if (category.equals("issueType")) {

                    if (sqlStringBuilder.length() == 0){
                        sqlStringBuilder.append(" WHERE ");
                    }else{
                        sqlStringBuilder.append(" AND ");
                    }

                    StringBuilder issueTypeStringBuilder = new StringBuilder();
                    issueTypeStringBuilder.append("v.ISSUE IN (:issueTypeParameters)");
                    filterMap.put("issueTypeParameters",f.values());
                    issueTypeSql = issueTypeStringBuilder.toString();
                    filterMap.put("issueTypeSql",issueTypeSql);
                    sqlStringBuilder.append(issueTypeSql);

                }else if (category.equals("age")) {

                    if (sqlStringBuilder.length() == 0){
                        sqlStringBuilder.append(" WHERE ");
                    }else{
                        sqlStringBuilder.append(" AND ");
                    }

                    StringBuilder ageStringBuilder = new StringBuilder();
                    // The range is the first two values in the map's iteration order, taken as
                    // start and end. Fewer than two values throws IndexOutOfBoundsException.
                    ArrayList<Object> range = new ArrayList<>(f.values());
                    filterMap.put("ageStart", range.get(0));
                    filterMap.put("ageEnd", range.get(1));
                    ageStringBuilder.append("(v.AGE BETWEEN cast(:ageStart as numeric) AND cast(:ageEnd as numeric))");
                    ageSql = ageStringBuilder.toString();
                    filterMap.put("ageSql",ageSql);
                    sqlStringBuilder.append(ageSql);

                }else if (category.equals("dueDate")) {

                    if (sqlStringBuilder.length() == 0){
                        sqlStringBuilder.append(" WHERE ");
                    }else{
                        sqlStringBuilder.append(" AND ");
                    }

                    StringBuilder dueDateStringBuilder = new StringBuilder();
                    ArrayList<Object> range = new ArrayList<>(f.values());
                    // A single value is an upper bound when its key is "end" and a lower bound
                    // otherwise; two values form an inclusive BETWEEN in iteration order. The
                    // database casts the text to a timestamp.
                    if (range.size() == 1){
                        if (f.containsKey("end")){
                            filterMap.put("dueDateEnd", range.get(0));
                            dueDateStringBuilder.append("v.DUE_DATE <= cast(:dueDateEnd as timestamp)");
                        }else{
                            filterMap.put("dueDateStart", range.get(0));
                            dueDateStringBuilder.append("v.DUE_DATE >= cast(:dueDateStart as timestamp)");
                        }
                    }else{
                        filterMap.put("dueDateStart", range.get(0));
                        filterMap.put("dueDateEnd", range.get(1));
                        dueDateStringBuilder.append("(v.DUE_DATE BETWEEN cast(:dueDateStart as timestamp) AND cast(:dueDateEnd as timestamp))");
                    }

                    dueDateSql = dueDateStringBuilder.toString();
                    filterMap.put("dueDateSql",dueDateSql);
                    sqlStringBuilder.append(dueDateSql);

                }else if (category.equals("modified")) {

                    if (sqlStringBuilder.length() == 0){
                        sqlStringBuilder.append(" WHERE ");
                    }else{
                        sqlStringBuilder.append(" AND ");
                    }

                    StringBuilder modifiedStringBuilder = new StringBuilder();
                    // The same one-or-two-value rule as for the due date, applied to the modified
                    // date.
                    ArrayList<Object> range = new ArrayList<>(f.values());
                    if (range.size() == 1){
                        if (f.containsKey("end")){
                            filterMap.put("modifiedDateEnd", range.get(0));
                            modifiedStringBuilder.append("v.MODIFIED_DATE <= cast(:modifiedDateEnd as timestamp)");
                        }else{
                            filterMap.put("modifiedDateStart", range.get(0));
                            modifiedStringBuilder.append("v.MODIFIED_DATE >= cast(:modifiedDateStart as timestamp)");
                        }
                    }else{
                        filterMap.put("modifiedDateStart", range.get(0));
                        filterMap.put("modifiedDateEnd", range.get(1));
                        modifiedStringBuilder.append("(v.MODIFIED_DATE BETWEEN cast(:modifiedDateStart as timestamp) AND cast(:modifiedDateEnd as timestamp))");
                    }
                    modifiedDateSql = modifiedStringBuilder.toString();
                    filterMap.put("modifiedDateSql",modifiedDateSql);
                    sqlStringBuilder.append(modifiedDateSql);

                }else if (category.equals("created")) {

                    if (sqlStringBuilder.length() == 0){
                        sqlStringBuilder.append(" WHERE ");
                    }else{
                        sqlStringBuilder.append(" AND ");
                    }

                    StringBuilder createdStringBuilder = new StringBuilder();
                    // The same rule again, applied to the create date.
                    ArrayList<Object> range = new ArrayList<>(f.values());
                    if (range.size() == 1){
                        if (f.containsKey("end")){
                            filterMap.put("createdDateEnd", range.get(0));
                            createdStringBuilder.append("v.CREATE_DATE <= cast(:createdDateEnd as timestamp)");
                        }else{
                            filterMap.put("createdDateStart", range.get(0));
                            createdStringBuilder.append("v.CREATE_DATE >= cast(:createdDateStart as timestamp)");
                        }
                    }else{
                        filterMap.put("createdDateStart", range.get(0));
                        filterMap.put("createdDateEnd", range.get(1));
                        createdStringBuilder.append("(v.CREATE_DATE BETWEEN cast(:createdDateStart as timestamp) AND cast(:createdDateEnd as timestamp))");
                    }
                    createdDateSql = createdStringBuilder.toString();
                    filterMap.put("createdDateSql",createdDateSql);
                    sqlStringBuilder.append(createdDateSql);
                }
            }
        }

        String finalItemsSQLString = sqlStringBuilder.toString();

        // An empty filter map leaves filterSQL empty, which getIssues treats as no filter.
        filterMap.put("filterSQL",finalItemsSQLString);
        return filterMap;
    }


	/*
	Get a list of items either based upon package id or item id 
	*/
	public List<RemediationItem> getItem(Map<String, Object> inputs) throws Exception {

		// Reads visible items in one of these modes. With itemId: one item, optionally inside
		// packageId, unpaged. With packageId: all items of that task, paged. With key, application
		// or subject area: items matching all three, paged, or, when appKey is given, matching
		// application, subject area and appKey, unpaged. Otherwise: all visible items, paged. With
		// includeIssues, the issues of every returned item are attached. The result comes from a
		// HashMap, so its order does not follow the query.
		boolean includeIssues = inputs.containsKey("includeIssues") ? (Boolean)inputs.get("includeIssues") : false;		
		int groupId = inputs.containsKey("packageId") ? (Integer)inputs.get("packageId") : (int)-1;
		int topicId = inputs.containsKey("itemId") ? (Integer)inputs.get("itemId") : (int)-1;		
		// A present but null start or limit falls back to 0 or 500.
		Integer start = inputs.containsKey("start") && (Integer)inputs.get("start") != null ? (Integer)inputs.get("start") : 0;
		Integer limit = inputs.containsKey("limit") && (Integer)inputs.get("limit") != null ? (Integer)inputs.get("limit") : 500;		
		String application = 
				inputs.containsKey("application") && (String) inputs.get("application") != null
						? (String) inputs.get("application") : "";
		String subjectArea = 
				inputs.containsKey("subjectArea") && (String) inputs.get("subjectArea") != null
						? (String) inputs.get("subjectArea") : "";						
		String key = inputs.containsKey("key") && (String) inputs.get("key") != null
				? (String) inputs.get("key") : "";
		String appKey = inputs.containsKey("appKey") && (String) inputs.get("appKey") != null
				? (String) inputs.get("appKey") : "";																		
		String username = inputs.containsKey("username") ? (String)inputs.get("username") : "";
		String locale   = inputs.containsKey("locale") && (String)inputs.get("locale") != null ? (String)inputs.get("locale") : ""; 		
				
				
		// A new formatter is created per call, because SimpleDateFormat instances are not
		// thread-safe.
		SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SSSZ'Z'");

		//Get all items, leaving out subject areas whose permission list does not include the user
		String sql = "SELECT * FROM sas_rem_items_vw WHERE subject_area_id NOT IN(SELECT subject_area_id FROM (SELECT array_agg(name) AS name, subject_area_id FROM sas_rem_subject_area_permissions group by subject_area_id) p WHERE NOT array[name]::character varying[] @> array[ :username ]::character varying[])";
			
																				
				
		MapSqlParameterSource parameters = new MapSqlParameterSource();
		parameters.addValue("username", username);
		
				
		//Without an item id, results are paged
		if (topicId == -1) {
			parameters.addValue("start", start);
			parameters.addValue("limit", limit);									
				
			if (groupId == -1) {	
				if (key.isEmpty() && application.isEmpty() && subjectArea.isEmpty()) {
					// With no key, application or subject area, appKey alone does not narrow the
					// list.
					sql += " OFFSET :start LIMIT :limit";									
				}
				else {										
					parameters.addValue("application", application); 
					parameters.addValue("subjectArea", subjectArea); 
					
					if (appKey.isEmpty()) {
						parameters.addValue("key", key);
						sql += " AND application =:application AND subject_area =:subjectArea AND key =:key OFFSET :start LIMIT :limit";
					}
					else {
						parameters.addValue("appKey", appKey);
						// An appKey match is not paged, unlike the key match above.
						sql += " AND application =:application AND subject_area =:subjectArea AND app_key =:appKey"; 
					}
				}
			}
			else {
				parameters.addValue("groupId", groupId);
				sql += " AND remediation_task_id =:groupId OFFSET :start LIMIT :limit";
					
			}
		}
		else {
			parameters.addValue("topicId", topicId);
			
			if (groupId == -1) {
				sql += " AND id =:topicId";
			}
			else {
				parameters.addValue("groupId", groupId);
				sql += " AND id =:topicId AND remediation_task_id =:groupId";											
			}																		
		}
		
		List<Integer> itemIdList = new ArrayList<>();
		Map<Integer, RemediationItem> items = new HashMap<>();
		
		//Package child item	
		List<Map<String, Object>> itemRows = this.getJdbcTemplate()
				.queryForList(sql, parameters);			
		
		for (Map<String, Object> itemRow : itemRows) {
			RemediationItem item = new RemediationItem();
			
			item.setId(-1);
			item.setRemediationTaskId((Integer) itemRow.get("REMEDIATION_TASK_ID"));
			item.setParentId((Integer) itemRow.get("REMEDIATION_TASK_ID"));
			item.setName((String) itemRow.get("NAME"));
			item.setKey((String) itemRow.get("KEY"));
			item.setAppKey((String) itemRow.get("APP_KEY"));
			item.setUrl((String) itemRow.get("URL"));
			item.setIssueCount((Integer) itemRow.get("ISSUE_COUNT"));
			item.setCompleted((Integer) itemRow.get("COMPLETED"));
			item.setCompletedText((String) itemRow.get("COMPLETED_TEXT"));
			item.setCreateDate((Timestamp) itemRow.get("CREATE_DATE"));											
			item.setCreatedTimeStamp(item.getCreateDate() != null ? DATE_FORMAT.format(item.getCreateDate()) : null);						
			item.setCreatedBy((String) itemRow.get("CREATED_BY"));
			item.setModifiedDate((Timestamp) itemRow.get("MODIFIED_DATE"));
			item.setModifiedTimeStamp(item.getModifiedDate() != null ? DATE_FORMAT.format(item.getModifiedDate()) : null);
			item.setModifiedBy((String) itemRow.get("MODIFIED_BY"));
			item.setUserDefinedField1((String) itemRow.get("USER_DEFINED_FIELD_1"));
			item.setUserDefinedField2((String) itemRow.get("USER_DEFINED_FIELD_2"));
			item.setUserDefinedField3((String) itemRow.get("USER_DEFINED_FIELD_3"));

			// Only non-empty fields enter the map, keyed "1" to "3".
			item.setUserDefinedFields(new HashMap<String, String>());
			
			if (item.getUserDefinedField1() != null &&  !item.getUserDefinedField1().isEmpty()) {
				item.getUserDefinedFields().put("1", item.getUserDefinedField1());							
			}
			
			if (item.getUserDefinedField2() != null &&  !item.getUserDefinedField2().isEmpty()) {
				item.getUserDefinedFields().put("2", item.getUserDefinedField2());							
			}
			
			if (item.getUserDefinedField3() != null &&  !item.getUserDefinedField3().isEmpty()) {
				item.getUserDefinedFields().put("3", item.getUserDefinedField3());							
			}		
			
			item.setId((Integer) itemRow.get("ID"));
			// Every row id is collected for the issue query, whether or not the item is kept.
			itemIdList.add(item.getId());							
						
			
			//Keep the item if an item id was requested or the row has a valid id
			if (topicId > -1 || item.getId() > -1) {							
				items.put(item.getId(), item);
			}
		}
		
		// One query loads the issues of all these items, and each issue is attached to its item by
		// remediation item id.
		if (includeIssues && itemIdList.size() > 0) {			
			List<RemediationIssue> issues = this.getTopicIssues(itemIdList, "ITEM", locale);
		
			for (RemediationIssue issue: issues) {
				items.get(issue.getRemediationItemId()).getIssues().add(issue); 	
			}					
		}			
				
		return new ArrayList<>(items.values());
	}

	/**
	 * Get Applications
	 * 
	 * @return List<RemediationApplication>
	 */
	public List<RemediationApplication> getApplication(String name,
			String locale) {
		// Returns all applications, or the one whose name equals name. Each comes with its issue
		// types (their workflows and issue counts) and its subject areas (permissions and task
		// counts). Before an application is added, sas_rem_updateRemediationIssuetypes runs for it
		// as "admin"; if that throws, the failure is logged and the application is left out. A
		// subject-area failure only logs and leaves subjectAreas unset.
		String sql = "SELECT * FROM SAS_REM_APPLICATIONS";

		MapSqlParameterSource parameters = new MapSqlParameterSource();

		if (name != null) {
			sql = "SELECT * FROM SAS_REM_APPLICATIONS WHERE NAME = :name";

			parameters.addValue("name", name);
		}

		List<RemediationApplication> applications = new ArrayList<>();

		List<Map<String, Object>> appRows = this.getJdbcTemplate()
				.queryForList(sql, parameters);

		for (Map<String, Object> appRow : appRows) {

			RemediationApplication application = new RemediationApplication();

			application.id = (Integer) appRow.get("ID");
			application.name = (String) appRow.get("NAME");
			application.displayName = (String) appRow.get("DISPLAY_NAME");
			application.description = (String) appRow.get("DESCRIPTION");
			application.created = (Timestamp) appRow.get("CREATED");
			application.createdBy = (String) appRow.get("CREATED_BY");
			application.modified = (Timestamp) appRow.get("MODIFIED");
			application.modifiedBy = (String) appRow.get("MODIFIED_BY");
			application.issueInterfaceType = (Integer) appRow
					.get("INTERFACE_TYPE");
			application.issueInterfaceGETUrl = (String) appRow
					.get("INTERFACE_GET_URL");
			application.issueInterfacePUTUrl = (String) appRow
					.get("INTERFACE_PUT_URL");
			application.issueInterfaceStatusUrl = (String) appRow
					.get("INTERFACE_STATUS_URL");
			application.customInterfaceName = (String) appRow
					.get("CUSTOM_INTERFACE_NAME");
			application.customInterfaceType = (Integer) appRow
					.get("CUSTOM_INTERFACE_TYPE");

			// Issue types come from a row mapper that runs one more query per type to load its
			// workflows.
			application.issueTypes = this
					.getApplicationIssueTypes(application.id);

			application.allowDyanmicCreatedChildren = (Boolean) appRow
					.get("ALLOW_DYNAMIC_CHILDREN");
			
			try {
				application.subjectAreas = this.getApplicationSubjectAreas(
						application.id, locale);
			} catch (Exception e) {
				String msg = Messages.msgUnableToGetSubjectAreaList(locale);
				Logger.getLogger(this.getClass()).log(Level.ERROR, msg, e);
			}
			try {
				this.updateRemediationIssuesTypes(application.name, "admin");
				applications.add(application);
			} catch (Exception e) {
				String msg = Messages.msgUnableToGetIssueTypesList(locale);
				Logger.getLogger(this.getClass()).log(Level.ERROR, msg, e);
			}
		}

		return applications;
	}

	private List<RemediationSubjectArea> getApplicationSubjectAreas(
			int applicationId, String locale) throws Exception {
		// Each subject area row carries TASK_COUNT from getSubjectAreas, and its permission list
		// is loaded separately.
		List<Map<String, Object>> rows = this.getSubjectAreas(applicationId);

		List<RemediationSubjectArea> subjectAreas = new ArrayList<RemediationSubjectArea>();

		for (Map<String, Object> tempRow : rows) {

			RemediationSubjectArea subjectArea = new RemediationSubjectArea();

			subjectArea.id = (Integer) tempRow.get("ID");
			subjectArea.name = (String) tempRow.get("NAME");
			subjectArea.description = (String) tempRow.get("DESCRIPTION");
			subjectArea.created = (Timestamp) tempRow.get("CREATE_DATE");
			subjectArea.createdBy = (String) tempRow.get("CREATED_BY");
			subjectArea.modified = (Timestamp) tempRow.get("MODIFIED");
			subjectArea.modifiedBy = (String) tempRow.get("MODIFIED_BY");

			subjectArea.permissions = this.getSubjectAreaPermissions(
					(Integer) tempRow.get("ID"), locale);

			subjectArea.taskCount = (Integer) tempRow.get("TASK_COUNT");

			subjectAreas.add(subjectArea);
		}

		return subjectAreas;
	}

	// Get a list of permissions for a subject area
	private List<RemediationPermission> getSubjectAreaPermissions(
			int subjectAreaId, String locale) throws Exception {
		// Permission names resolve through getRemediationOwner, so display names depend on the
		// owner cache. A name not yet cached shows as "(unknown)", and an empty name becomes
		// "unassigned".
		List<Map<String, Object>> rows = this.getPermissions(subjectAreaId);

		List<RemediationPermission> permissions = new ArrayList<RemediationPermission>();

		for (Map<String, Object> tempRow : rows) {

			String username = (String) tempRow.get("NAME");

			RemediationUser user = this.getRemediationOwner(username);

			RemediationPermission permission = new RemediationPermission();
			permission.name = user.name;
			permission.displayName = user.displayName;
			permission.readOnly = (Boolean) tempRow.get("READ_ONLY");

			permissions.add(permission);
		}

		return permissions;
	}

	// Get a list of permissions for a subject area
	public List<Map<String, Object>> getPermissions(int subjectAreaId) {
		String sql = "SELECT * FROM SAS_REM_SUBJECT_AREA_PERMISSIONS WHERE SUBJECT_AREA_ID = :subjectAreaId";

		MapSqlParameterSource parameters = new MapSqlParameterSource(
				"subjectAreaId", subjectAreaId);

		return this.getJdbcTemplate().queryForList(sql, parameters);
	}

	// Get a list of issue types for a remediation application
	public List<RemediationIssueType> getApplicationIssueTypes(
			int applicationId) {
		// issue_count counts the rows of SAS_REM_ISSUES whose issue column equals the type's name.
		String sql = "SELECT *,"
				+ "(SELECT COUNT(*) FROM SAS_REM_ISSUES i WHERE i.issue = it.name)::integer AS issue_count "
				+ "FROM SAS_REM_ISSUE_TYPES it "
				+ "WHERE REMEDIATION_APPLICATION_ID = :applicationId";

		MapSqlParameterSource parameters = new MapSqlParameterSource(
				"applicationId", applicationId);

		return this.getJdbcTemplate().query(sql, parameters,
				new ApplicationIssueTypeRowMapper());
	}

	// Maps an issue type row, including its workflows
	private final class ApplicationIssueTypeRowMapper implements
			RowMapper<RemediationIssueType> {

		@Override
		public RemediationIssueType mapRow(ResultSet rs, int rowNum)
				throws SQLException {
			RemediationIssueType issueType = new RemediationIssueType();

			issueType.id = rs.getInt("ID");
			issueType.applicationId = rs
					.getInt("REMEDIATION_APPLICATION_ID");
			issueType.name = rs.getString("NAME");
			issueType.description = rs.getString("DESCRIPTION");
			issueType.workflowRequired = rs.getBoolean("WORKFLOW_REQUIRED");
			issueType.pluginName = rs.getString("PLUGIN_NAME");
			issueType.created = rs.getTimestamp("CREATE_DATE");
			issueType.createdBy = rs.getString("CREATED_BY");
			issueType.modified = rs.getTimestamp("MODIFIED");
			issueType.modifiedBy = rs.getString("MODIFIED_BY");
			// The enclosing DAO runs a separate workflow query for each mapped row.
			issueType.workflows = RemediationDAO.this.getIssueTypeWorkflow(rs
					.getInt("ID"));

			issueType.issueCount = rs.getInt("ISSUE_COUNT");

			return issueType;
		}
	}

	// Get a list of workflows per issue type
	private List<RemediationWorkflow> getIssueTypeWorkflow(int issueTypeId)
			throws SQLException {

		// Maps each workflow row of the issue type. The id is the external workflow id as text,
		// not a numeric key.
		List<Map<String, Object>> rows = getIssueTypeWorkflows(issueTypeId);

		List<RemediationWorkflow> workflows = new ArrayList<RemediationWorkflow>();

		for (Map<String, Object> tempRow : rows) {
			RemediationWorkflow workflow = new RemediationWorkflow();

			workflow.id = (String) tempRow.get("WORKFLOW_ID");
			workflow.issueTypeId = (Integer) tempRow.get("ISSUE_TYPE_ID");
			workflow.name = (String) tempRow.get("NAME");
			workflow.description = (String) tempRow.get("DESCRIPTION");
			workflow.created = (Timestamp) tempRow.get("CREATE_DATE");
			workflow.createdBy = (String) tempRow.get("CREATED_BY");
			workflow.modified = (Timestamp) tempRow.get("MODIFIED_DATE");
			workflow.modifiedBy = (String) tempRow.get("MODIFIED_BY");

			workflows.add(workflow);
		}

		return workflows;
	}


	/*
	Delete a task
	*/
	public int deleteTask(int taskId) throws Exception {

		// A stored function deletes the task, and its integer result is returned unchanged.
		String sql = "SELECT sas_rem_deleteRemediationTask(:taskId)";

		MapSqlParameterSource parameters = new MapSqlParameterSource(
				"taskId", taskId);

		int result = this.executeSqlForInt(sql, parameters);

		return result;
	}
	
	//Update group 
	public Long updateTask(int taskId, String description) throws Exception {

		// Only the description changes; the stored function's result is returned as a Long.
		String sql = "SELECT sas_rem_updateRemediationTask(:taskId,:description)";
		
		MapSqlParameterSource parameters = new MapSqlParameterSource();
		parameters.addValue("taskId", taskId);
		parameters.addValue("description", description);

		long result = this.executeSqlForLong(sql, parameters);

		return result;
	}	

	private long updateIssueByElement(int issueId, String element,
			String newValue, String modifiedBy) throws Exception {
		// Every single-field issue change goes through this stored function, with element naming
		// the field (see the ISSUE_ELEMENT constants) and newValue passed as text, such as "3" for
		// a priority or "ann" for an owner. updateRemediationIssueElement treats a positive result
		// as a successful change.
		String sql = "SELECT sas_rem_updateRemediationIssue(:issueId,:element,:newValue,:modifiedBy)";

		MapSqlParameterSource parameters = new MapSqlParameterSource();
		parameters.addValue("issueId", issueId);
		parameters.addValue("element", element);
		parameters.addValue("newValue", newValue);
		parameters.addValue("modifiedBy", modifiedBy);

		return this.executeSqlForLong(sql, parameters);
	}
	
	//Get workflow participants
	private List<String> getWorkflowParticipants(String workflowId) throws Exception {

		// Returns the participant names of the workflow's current task in a mutable list, which
		// callers extend with the user's own name.
		List<String> participants = new ArrayList<String>();
	
		TaskImpl workflowTaskDetails = workflowDAO.getCurrentTaskDetails(workflowId);
		
		for (Participant participant : workflowTaskDetails.getParticipants()) {
			participants.add(participant.getName());
		}
		
		return participants;	
	}
	
	//Update issue or topic
	public RemediationMetadata updateRemediationIssueElement(Map<String, Object> inputs) throws Exception {
		// Updates one element of one issue and returns the refreshed issue, its item and its task.
		// issueCount is -1 when the issue does not exist, 1 when the stored function reports a
		// change, and otherwise unset. While an issue is in workflow (status 5), only API updates
		// and the priority, note and workflow_* elements pass, and only for the stored owner, a
		// current workflow participant, or a member of a group named as a participant.
		int issueId = inputs.containsKey("issueId") ? (Integer)inputs.get("issueId") : 0;
		String element = inputs.containsKey("element") ? (String)inputs.get("element") : "";
		String newValue = inputs.containsKey("newValue") ? (String)inputs.get("newValue") : "";
		String modifiedBy = inputs.containsKey("modifiedBy") ? (String)inputs.get("modifiedBy") : "";
		Boolean apiUpdate = inputs.containsKey("apiUpdate") ? (Boolean)inputs.get("apiUpdate") : false; 
		String locale = inputs.containsKey("locale") ? (String)inputs.get("locale") : "";
		
		long modified = 0;
		
		int statusId = 0;	
		String owner = "";		
		String workflowId = "";		
		boolean isOwner = true;
		
		MapSqlParameterSource parameters = null;
		List<Map<String, Object>> rows = null;
		
		parameters = new MapSqlParameterSource();					
		parameters.addValue("issueId", issueId);
		
		// Returns one row per owner and workflow id of this issue. No row leaves statusId at 0,
		// which the code below treats as not found.
		String sql = "SELECT CASE MAX(REMEDIATION_STATUS_ID) WHEN NULL THEN 0 ELSE MAX(REMEDIATION_STATUS_ID) END AS STATUS_ID, owner, workflow_id "+
				"FROM sas_rem_issues WHERE id =:issueId GROUP BY owner, workflow_id";
						
		rows = this.getJdbcTemplate().queryForList(sql, parameters);
		
		// If several rows come back, the values of the last one win.
		for (Map<String, Object> issueRow : rows) {		
			statusId = (Integer) issueRow.get("STATUS_ID");
			owner = (String) issueRow.get("OWNER");				
			workflowId = (String) issueRow.get("WORKFLOW_ID");				
		}
		
		RemediationMetadata metadata = new RemediationMetadata();
		
		//Only process item/issue if it exists in the database (status > 0)				
		if (statusId > 0) {					
			//Status 5 only allows API updates and a few elements
			if (statusId != 5 || (statusId == 5 && (apiUpdate || element.equals("priority") || element.equals("note") || element.equals("workflow_owner") || element.equals("workflow_completed") || element.equals("workflow_status")))) {
				//Only update if modified by is the owner						
				if (statusId != 5 || modifiedBy.equals(owner)) {  		
					// Outside workflow, or when the modifier is the stored owner, the change is
					// allowed without further checks.
					isOwner = true;
				}								
				else {
					isOwner = false;
					
					// Loads the modifier together with group display names for the participant
					// match.
					RemediationUser user = getCurrentUser(modifiedBy, locale);
					
					//Check if the modifying user is the task's owner
					if (!owner.equals(user.name)) {
						// Participants of the workflow's current task, by name.
						List<String> owners = getWorkflowParticipants(workflowId);
						// A participant listed under the modifier's exact user name grants
						// ownership at once.
						isOwner = owners.contains(user.name);
						
						//Add owner to participant list
						owners.add(user.name);
						
						//Loop through the participant list and determine if the current user or group matches
						forLoop:
						for (String participant : owners) {
						   // The user's own name was appended to the list, so a group whose
						   // display name equals that name also matches. Example: with
						   // participants "Reviewers" and "bob", a modifier in group "Reviewers"
						   // matches, and the labelled break ends both loops.
						   for (String group : user.groups) {
						      if (group.equals(participant.trim())) {
						         isOwner = true;
						         break forLoop;
						       }
						   }
						}				
					}
					else {
						isOwner = true;								
					}
				}
								
				if (isOwner) {
					//Workflow started
					if (element.equals("workflow_started")) {
						// The value has the form "workflowId | definitionId", as startWorkflow
						// writes it. Splitting on "| " and trimming turns "wf42 | def7" into
						// "wf42".
						String[] workflowString = newValue.split("\\| ");
						workflowId = workflowString[0].trim();
						
						// The workflow's current task supplies the status label and the
						// participants stored next.
						TaskImpl workflowTaskDetails = workflowDAO.getCurrentTaskDetails(workflowId);								
						
						//Save workflow started and status
						updateIssueByElement(issueId, "workflow_started", newValue, modifiedBy);
						updateIssueByElement(issueId, "workflow_status", workflowTaskDetails.getLabel(), modifiedBy);
						
						List<String> participants = new ArrayList<String>();
						
						for (Participant participant : workflowTaskDetails.getParticipants()) {
							participants.add(participant.getName());
						}
						
						String workflowOwners = StringUtils.collectionToDelimitedString(participants, ", ");
						// Participant names are joined with ", ", such as "ann, Reviewers"; when
						// there are no participants, "(unassigned)" is stored.
						workflowOwners = workflowOwners.isEmpty() ? "(unassigned)" : workflowOwners;
						
						modified = updateIssueByElement(issueId, "workflow_owner", workflowOwners, modifiedBy);																								
					}					
					else {								
						modified = updateIssueByElement(issueId, element, newValue, modifiedBy);
					}
					
					// getStatusURL gives null when the application's status URL column is null,
					// and that skips the post.
					String statusURL = this.getStatusURL(issueId);	
								
					// Only status changes and workflow start or completion are posted to the
					// application. A failed post is logged, and the update stands.
					if (statusURL != null && (element.equals("status") || element.equals("workflow_started") || element.equals("workflow_completed"))) { 														
						try {									
							this.sendIssueStatus(statusURL, issueId, locale);	
						}
						catch (Exception e) {
							String msg = Messages.msgUnableToPostIssueStatus(locale);							
							Logger.getLogger(this.getClass()).log(Level.ERROR, msg, e);																	
						}
					}
				}
			}
			
			// The issue is read back through getIssues, which applies the modifier's subject-area
			// permissions and refreshes the workflow state.
			Map<String, Object> issueInput = new HashMap<>();		
			issueInput.put("issueId", issueId);
			issueInput.put("username", modifiedBy);
			issueInput.put("locale", locale);			
			
			//Get issue metadata
			List<RemediationIssue> issueList = this.getIssues(issueInput);									
			
			metadata.issues = issueList;									
			
			Map<String, Object> itemInputs = new HashMap<>();					
			itemInputs.put("includeIssues", false);
			itemInputs.put("locale", locale);						
			
			List<Integer> itemIdList = new ArrayList<Integer>();
			
			if (issueList != null && issueList.size() > 0) {
				// The refreshed issue's item and task follow. Any type other than "GROUP" makes
				// getGroupTopics select by item id.
				itemIdList.add(issueList.get(0).getRemediationItemId());
						
				List<RemediationItem> itemList = this.getGroupTopics(itemIdList, "ITEMS", itemInputs);

				metadata.items = itemList;							
				
				Map<String, Object> packageInputs = new HashMap<>();					
				packageInputs.put("includeItems", false);
				packageInputs.put("packageId", issueList.get(0).getRemediationTaskId());
				packageInputs.put("locale", locale);
				packageInputs.put("username", modifiedBy);						
				
				metadata.packages = this.getQueueList(packageInputs);
			}						
						
			// modified stays 0 when the element was refused or the caller was not an owner, and
			// then issueCount stays unset.
			if (modified > 0) {
				metadata.issueCount = 1;
			}
		}
		else {
			metadata.issueCount = -1;			
		}		
		
		return metadata;
	}
	
	//Check if the current user is a workflow participant or task owner
	private Boolean isWorkflowOwner(String modifiedBy, String workflowId, String locale) throws Exception {
		// Returns true only when one of the modifier's group display names equals a current
		// participant name or the modifier's own user name. A null or empty workflowId gives
		// false.
		Boolean isOwner = false;
		
		RemediationUser user = getCurrentUser(modifiedBy, locale);
		
		if (workflowId != null && !workflowId.isEmpty()) {									
			List<String> owners = getWorkflowParticipants(workflowId);
			
			//Add owner to participant list
			owners.add(user.name);
			
			//Loop through the participant list and determine if the current user or group matches
			forLoop:
			for (String participant : owners) {
			   for (String group : user.groups) {
			      if (group.equals(participant.trim())) {
			         isOwner = true;
			         break forLoop;
			       }
			   }
			}																																		
		}
		
		return isOwner;					
	}
	/**
	 * Priorities 1 to 5 in declaration order, so values()[priority - 1] maps a stored priority to
	 * its name; for example, 3 gives values()[2], which is medium. A priority outside 1 to 5, such
	 * as 0, throws ArrayIndexOutOfBoundsException wherever that lookup is used. The constant's
	 * name is the importance text that issues carry.
	 */
	public enum Importance
	{
		veryLow(1),
		low(2),
		medium(3),
		high(4),
		critical(5);

		/**
		 * The enclosing class reads this field directly, so Importance.valueOf("high").value is 4.
		 */
		private int value;

	    private Importance(int value)
	    {
	    	this.value = value;
	    }
	};

	/**
	 * Stored status ids 1 to 5 in declaration order, so values()[id - 1] gives the constant; for
	 * example, 2 gives inProgress. statusName is the label sent to workflows, such as "In
	 * Progress".
	 */
	public enum Status
	{
		open(1),
		inProgress(2),
		closed(3),
		rejected(4),
		inWorkflow(5);

		private int value;
		private String statusName;

	    private Status(int value)
	    {
	    	this.value = value;
	    	// Every declared value lies between 1 and 5, so the default branch is not reached.
	    	switch (value)
	    	{
	    		case 1:  statusName = "Open";  break;
	    		case 2:  statusName = "In Progress";  break;
	    		case 3:  statusName = "Closed";  break;
	    		case 4:  statusName = "Rejected";  break;
	    		case 5:  statusName = "In Workflow";  break;
	    		default:  statusName = "";  break;
	    	}
	    }
	};

	public RemediationMetadata updateRemediationTaskIssues(int taskId, String element, String newValue, String modifiedBy, List<Integer> issuesIds, String locale) throws Exception
	{
        // Updates all of a task's issues, or, with element "note", the task's own description. For
        // a note, packageCount gives the outcome: -1 means no such task, 0 means subject-area
        // permissions hide the task from modifiedBy, and 1 means updated. Other elements go to a
        // stored function for every issue of the task, with issueCount set to its result. When
        // issuesIds is given, those issues, their items and their tasks are reloaded for the UI.
        RemediationMetadata metadata = new RemediationMetadata();

		if (element.equals("note")) // Update package note only
		{
			// Existence is checked first so that a missing task (-1) can be told apart from one
			// the user may not see (0).
			int taskFound = executeSqlForInt("SELECT COUNT(*) FROM sas_rem_tasks WHERE id =:taskId", new MapSqlParameterSource("taskId", taskId));

	        if (taskFound > 0)
	        {
		    	// The same permission exclusion as the read paths decides whether the modifier may
		    	// see the task.
		    	String taskSQLString = "SELECT * FROM sas_rem_task_vw WHERE id =:taskId AND subject_area_id NOT IN " +
		        "(SELECT subject_area_id FROM (SELECT array_agg(name) AS name, subject_area_id FROM sas_rem_subject_area_permissions group by subject_area_id) p " +
		        "WHERE NOT array[name]::character varying[] @> array[ :modifiedBy ]::character varying[])";

				List<Map<String, Object>> taskRows = this.getJdbcTemplate().queryForList(taskSQLString,
						new MapSqlParameterSource("taskId", taskId).addValue("modifiedBy", modifiedBy));

	    		if (taskRows.size() == 0) // task not visible to this user
	    		{
	    	        metadata.packageCount = 0;
	    		}
	    		else // authorized to update
	    		{
	    			metadata.packageCount = 1;

					MapSqlParameterSource parameters = new MapSqlParameterSource();
					parameters.addValue("note", newValue);
					parameters.addValue("taskId", taskId);
					parameters.addValue("modifiedBy", modifiedBy);

					//  Update task note/description
					executeSql("UPDATE sas_rem_tasks SET description =:note, modified_by =:modifiedBy, modified_date=CURRENT_TIMESTAMP WHERE id =:taskId", parameters);
	    		}
	        }
	        else // no task found for this taskId
	        {
	        	metadata.packageCount = -1;
	        }
		}
		else
		{
			//	Update for all issuesIds
			String sql = "SELECT sas_rem_updateRemediationTaskIssues(:taskId,:element,:newValue,:modifiedBy)";

			MapSqlParameterSource parameters = new MapSqlParameterSource();
			parameters.addValue("taskId", taskId);
			parameters.addValue("modifiedBy", modifiedBy);

			// Setting status 2, in progress, first makes the modifier the owner of every issue in
			// the task through the same function.
			if (element.equals("status") && newValue.equals("2")) //	Assign owner if status set to in progress
			{
				parameters.addValue("element", "owner");
				parameters.addValue("newValue", modifiedBy);

				executeSqlForInt(sql, parameters);
			}

			// addValue replaces the earlier element and newValue, so the same source can carry the
			// requested change.
			parameters.addValue("element", element);
			parameters.addValue("newValue", newValue);

			metadata.issueCount = executeSqlForInt(sql, parameters);

			if ((issuesIds != null) && (issuesIds.size() > 0))
			{
				//	Return packages, items and issues that have been changed for UI refresh.
				Map<String, Object> packageInputs = new HashMap<String, Object>();
				Map<String, Object> itemInputs = new HashMap<String, Object>();
				Map<String, Object> issueInputs = new HashMap<String, Object>();

				issueInputs.put("issuesIds", issuesIds);
				issueInputs.put("username", modifiedBy);
				issueInputs.put("locale", locale);

				packageInputs.put("username", modifiedBy);
				packageInputs.put("includeItems", false);

				itemInputs.put("includeIssues", false);
				itemInputs.put("locale", locale);

				List<Integer> itemIdList = new ArrayList<Integer>();
				// Issues are reloaded by id under the modifier's permissions. Their item ids,
				// deduplicated, drive the item reload, and the items' task ids drive the task
				// reload.
				List<RemediationIssue> issues = getIssues(issueInputs);

				for (RemediationIssue issue : issues)
				{
					if (!itemIdList.contains(issue.getRemediationItemId()))
					{
						itemIdList.add(issue.getRemediationItemId());
					}
				}

				itemInputs.put("itemIdList", itemIdList);
				List<Integer> packageIdList = new ArrayList<Integer>();
				List<RemediationItem> items = getGroupTopics(itemIdList, "ITEMS", itemInputs);

				for (RemediationItem item : items)
				{
					if (!packageIdList.contains(item.getRemediationTaskId()))
					{
						packageIdList.add(item.getRemediationTaskId());
					}
				}

				// getQueueList restricts its paged task list to these ids.
				packageInputs.put("packageIdList", packageIdList);
				packageInputs.put("locale", locale);

				metadata.packages = getQueueList(packageInputs);
				metadata.items = items;
				metadata.issues = issues;
			}
		}

		return(metadata);
	}

	public RemediationMetadata updateRemediationItemIssues(int itemId, String element, String newValue, String modifiedBy, List<Integer> issuesIds, String locale) throws Exception
	{
		// Same shape as updateRemediationTaskIssues, but for one item. There is no separate
		// handling of notes or status 2: every element goes straight to the stored function.
		String sql = "SELECT sas_rem_updateRemediationItemIssues(:itemId,:element,:newValue,:modifiedBy)";

		MapSqlParameterSource parameters = new MapSqlParameterSource();
		parameters.addValue("itemId", itemId);
		parameters.addValue("element", element);
		parameters.addValue("newValue", newValue);
		parameters.addValue("modifiedBy", modifiedBy);

        RemediationMetadata metadata = new RemediationMetadata();
        metadata.issueCount = executeSqlForInt(sql, parameters);

		if ((issuesIds != null) && (issuesIds.size() > 0))
		{
			//	Return packages, items and issues that have been changed for UI refresh.
			Map<String, Object> packageInputs = new HashMap<String, Object>();
			Map<String, Object> itemInputs = new HashMap<String, Object>();
			Map<String, Object> issueInputs = new HashMap<String, Object>();

			issueInputs.put("issuesIds", issuesIds);
			issueInputs.put("username", modifiedBy);
			issueInputs.put("locale", locale);

			packageInputs.put("includeItems", false);
			packageInputs.put("username", modifiedBy);

			itemInputs.put("includeIssues", false);
			itemInputs.put("locale", locale);

			List<Integer> itemIdList = new ArrayList<Integer>();
			List<RemediationIssue> issues = getIssues(issueInputs);

			for (RemediationIssue issue : issues)
			{
				if (!itemIdList.contains(issue.getRemediationItemId()))
				{
					itemIdList.add(issue.getRemediationItemId());
				}
			}

			itemInputs.put("itemIdList", itemIdList);
			List<Integer> packageIdList = new ArrayList<Integer>();
			List<RemediationItem> items = getGroupTopics(itemIdList, "ITEMS", itemInputs);

			for (RemediationItem item : items)
			{
				if (!packageIdList.contains(item.getRemediationTaskId()))
				{
					packageIdList.add(item.getRemediationTaskId());
				}
			}

			packageInputs.put("packageIdList", packageIdList);
			packageInputs.put("locale", locale);

			metadata.packages = getQueueList(packageInputs);
			metadata.items = items;
			metadata.issues = issues;
		}

		return(metadata);
	}

	private void createRemediationTaskLabel(int taskId, int index, String label) throws Exception
	{
		// Labels are stored per task and per field index, 1 to 3. A taskId of 0 or less writes
		// nothing.
		String sql = "INSERT INTO sas_rem_user_field_labels(remediation_task_id, index, label) VALUES (:taskId,:index,:label)";

		if (taskId > 0)
		{
		 	MapSqlParameterSource parameters = new MapSqlParameterSource();
		 	parameters.addValue("taskId", taskId);
		 	parameters.addValue("index", index);
		 	parameters.addValue("label", label);

		 	executeSql(sql, parameters);
		}
	}

	private void updateRemediationIssuesTypes(String applicationName, String createdBy) throws Exception
	{
		// Asks a stored function to bring an application's issue types up to date. Its integer
		// result is ignored.
		String sql = "SELECT sas_rem_updateRemediationIssuetypes(:applicationName,:createdBy)";

		MapSqlParameterSource parameters = new MapSqlParameterSource();
		parameters.addValue("applicationName", applicationName);
		parameters.addValue("createdBy", createdBy);

		executeSqlForInt(sql, parameters);
	}

	public Map<String, String> getIssueInterface(String url) throws Exception
	{
		// Fetches JSON from url into a map of strings with a new RestTemplate. HTTP errors surface
		// as RestTemplate exceptions.
		RestTemplate restTemplate = new RestTemplate();
	    @SuppressWarnings("unchecked")
	    Map<String, String> result = restTemplate.getForObject(url, Map.class);

	    return(result);
	}

	public boolean saveIssueInterface(String url, Map<String, String> map) throws Exception
	{
		// Sends map as a JSON PUT body and returns true whenever no exception was thrown.
		HttpHeaders header = new HttpHeaders();
		header.setContentType(MediaType.APPLICATION_JSON);
		HttpEntity<Map<String, String>> entity = new HttpEntity<Map<String, String>>(map,header);

		RestTemplate restTemplate = new RestTemplate();
		restTemplate.put(url, entity);

		return(true);
	}

	private void sendIssueStatus(String url, int issueId, String locale) throws Exception
	{
		// Builds the issue from the issues view and POSTs it as JSON to the application's status
		// URL; with no row, the default issue is posted. A failed post is logged with the issue id
		// and swallowed, but errors while reading or mapping the row still propagate.
		RemediationIssue issue = new RemediationIssue();
	 	MapSqlParameterSource parameters = new MapSqlParameterSource();
	 	parameters.addValue("issueId", issueId);

		String sql = "SELECT * FROM sas_rem_issues_vw WHERE id = :issueId";

		List<Map<String, Object>> rows = this.getJdbcTemplate().queryForList(sql, parameters);

	    for (Map<String, Object> issueRow: rows)
	    {
			SimpleDateFormat formatter= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ'Z'");

			issue.setId((int)issueRow.get("ID"));
	        issue.setAssignee(getRemediationOwner((String)issueRow.get("OWNER")));
	        issue.setRemediationItemId((int)issueRow.get("REMEDIATION_ITEM_ID"));
	        issue.setRemediationTaskId((int)issueRow.get("REMEDIATION_TASK_ID"));
	        issue.setName((String)issueRow.get("ISSUE"));
	        // PRIORITY and REMEDIATION_STATUS_ID must be non-null and in range
	        issue.setImportance(Importance.values()[(int)issueRow.get("PRIORITY")-1].name());
	        issue.setStatus(Status.values()[(int)issueRow.get("REMEDIATION_STATUS_ID")-1].name());
		    issue.setDueDate((Date) issueRow.get("DUE_DATE"));
	        issue.setCreateDate((Timestamp) issueRow.get("CREATE_DATE"));
	        issue.setCreatedTimeStamp((issue.getCreateDate() != null) ? formatter.format(issue.getCreateDate()) : null);
	        issue.setCreatedBy((String) issueRow.get("CREATED_BY"));
	        issue.setModifiedDate((Timestamp) issueRow.get("MODIFIED_DATE"));
	        issue.setModifiedTimeStamp((issue.getModifiedDate() != null) ? formatter.format(issue.getModifiedDate()) : null);
	        issue.setModifiedBy((String) issueRow.get("MODIFIED_BY"));
	        issue.setNote((String) issueRow.get("NOTE"));
	        issue.setWorkFlowId((String) issueRow.get("WORKFLOW_ID"));
	    }

		//	Send updated issue
		HttpHeaders header = new HttpHeaders();
		header.setContentType(MediaType.APPLICATION_JSON);
    	HttpEntity<RemediationIssue> payload = new HttpEntity<RemediationIssue>(issue, header);

    	try
    	{
			RestTemplate restTemplate = new RestTemplate();
			// The response is parsed as a RemediationIssue and discarded.
			restTemplate.postForObject(url, payload, RemediationIssue.class);
    	}
        catch(Throwable th)
        {
 			String msg = Messages.msgUnableToPostIssue(Integer.toString(issue.getId()), locale);
            Logger.getLogger(this.getClass()).log(Level.ERROR, msg, th);
        }
	}

	private void deleteIssueType(int issueTypeId) throws Exception
	{
		// Two statements in one call: the type's workflow rows are deleted first, then the type
		// itself.
		String sql = "DELETE FROM SAS_REM_ISSUE_WORKFLOWS WHERE ISSUE_TYPE_ID = :issueTypeId; DELETE FROM SAS_REM_ISSUE_TYPES WHERE ID = :issueTypeId";

		MapSqlParameterSource parameters = new MapSqlParameterSource();
		parameters.addValue("issueTypeId", issueTypeId);

		executeSql(sql, parameters);
	}

	private void deleteSubjectArea(int id) throws Exception
	{
		// The area's permissions are always deleted, but the area row only when no task uses it.
		// Example: an area used by 3 tasks keeps its row and loses all permissions.
		int subjectAreaCount = 0;
		String subjectAreaCountSql = "SELECT COUNT(*) FROM SAS_REM_TASKS WHERE REMEDIATION_SUBJECT_AREA_ID = :id";

		MapSqlParameterSource subjectAreaCountParameters = new MapSqlParameterSource();
		subjectAreaCountParameters.addValue("id", id);

		subjectAreaCount = executeSqlForInt(subjectAreaCountSql, subjectAreaCountParameters);

		String sql = "DELETE FROM SAS_REM_SUBJECT_AREA_PERMISSIONS WHERE SUBJECT_AREA_ID = :id;";

		if (subjectAreaCount == 0) // delete the subject area itself only when no task uses it
		{
			sql = "DELETE FROM SAS_REM_SUBJECT_AREA_PERMISSIONS WHERE SUBJECT_AREA_ID = :id; DELETE FROM SAS_REM_SUBJECT_AREAS WHERE ID = :id";
		}

		MapSqlParameterSource parameters = new MapSqlParameterSource();
		parameters.addValue("id", id);

		executeSql(sql, parameters);
	}

	@SuppressWarnings("unused")
	private int createIssueType(RemediationIssueType issueType, String createdBy) throws Exception
	{
		// A stored function creates the type; updateRemediationApplication uses its integer result
		// as the new issue type id.
		String sql = "SELECT sas_rem_createRemediationIssueType(:applicationId,:name,:description,:createdBy,:workflowRequired,:pluginName)";

		MapSqlParameterSource parameters= new MapSqlParameterSource();
		parameters.addValue("applicationId",issueType.applicationId);
		parameters.addValue("name",issueType.name);
		parameters.addValue("description",issueType.description);
		parameters.addValue("createdBy",issueType.createdBy);
		parameters.addValue("workflowRequired",issueType.workflowRequired);
		parameters.addValue("pluginName",issueType.pluginName);

		return(executeSqlForInt(sql, parameters));
	}

	@SuppressWarnings("unused")
	private int createSubjectArea(RemediationSubjectArea subjectArea, String modifiedBy) throws Exception
	{
		// The same for subject areas: the result is used as the new subject area id.
		String sql = "SELECT sas_rem_createRemediationSubjectArea(:applicationId,:name,:description,:createdBy)";

		MapSqlParameterSource parameters= new MapSqlParameterSource();
		parameters.addValue("applicationId",subjectArea.applicationId);
		parameters.addValue("name",subjectArea.name);
		parameters.addValue("description",subjectArea.description);
		parameters.addValue("createdBy",subjectArea.createdBy);

		return(executeSqlForInt(sql, parameters));
	}

	private void updateIssueType(RemediationIssueType issueType, String modifiedBy) throws Exception
	{
		// Changes the description, workflow flag and plugin name by id; the name and application
		// stay as stored.
		String sql = "UPDATE SAS_REM_ISSUE_TYPES SET DESCRIPTION = :description, WORKFLOW_REQUIRED = :workflowRequired, MODIFIED_BY =:modifiedBy, MODIFIED=CURRENT_TIMESTAMP, " +
					 "PLUGIN_NAME =:pluginName WHERE ID =:id";

		MapSqlParameterSource parameters= new MapSqlParameterSource();
		parameters.addValue("id",issueType.id);
		parameters.addValue("description",issueType.description);
		parameters.addValue("modifiedBy",modifiedBy);
		parameters.addValue("workflowRequired",issueType.workflowRequired);
		parameters.addValue("pluginName",issueType.pluginName);

		executeSql(sql, parameters);
	}

	private void updateSubjectArea(RemediationSubjectArea subjectArea, String modifiedBy) throws Exception
	{
		// Only the description and the audit columns change.
		String sql = "UPDATE SAS_REM_SUBJECT_AREAS SET DESCRIPTION = :description, MODIFIED_BY =:modifiedBy, MODIFIED=CURRENT_TIMESTAMP WHERE ID =:id";

		MapSqlParameterSource parameters= new MapSqlParameterSource();
		parameters.addValue("id",subjectArea.id);
		parameters.addValue("description",subjectArea.description);
		parameters.addValue("modifiedBy",modifiedBy);

		executeSql(sql, parameters);
	}

	@SuppressWarnings("unused")
	private void deleteIssueTypeWorkflows(int issueTypeId) throws Exception
	{
		// Removes every workflow link of the type; updateRemediationApplication follows it with
		// fresh inserts.
		String sql = "DELETE FROM SAS_REM_ISSUE_WORKFLOWS WHERE ISSUE_TYPE_ID =:issueTypeId";

	 	MapSqlParameterSource parameters = new MapSqlParameterSource();
	 	parameters.addValue("issueTypeId", issueTypeId);

	 	executeSql(sql, parameters);
	}

	@SuppressWarnings("unused")
	private void deleteSubjectAreaPermission(int subjectAreaId) throws Exception
	{
		// Removes every permission row of the area; updateRemediationApplication then inserts the
		// incoming list.
		String sql = "DELETE FROM SAS_REM_SUBJECT_AREA_PERMISSIONS WHERE SUBJECT_AREA_ID =:subjectAreaId";

	 	MapSqlParameterSource parameters = new MapSqlParameterSource();
	 	parameters.addValue("subjectAreaId", subjectAreaId);

	 	executeSql(sql, parameters);
	}

	@SuppressWarnings("unused")
	private void createIssueTypeWorkflow(RemediationWorkflow workflow, int issueTypeId) throws Exception
	{
		// Links one external workflow, by id and name, to an issue type.
		String sql = "INSERT INTO SAS_REM_ISSUE_WORKFLOWS (ISSUE_TYPE_ID,WORKFLOW_ID,NAME,DESCRIPTION) VALUES (:issueTypeId,:workflowId,:name,:description)";

		MapSqlParameterSource parameters= new MapSqlParameterSource();
		parameters.addValue("issueTypeId",issueTypeId);
		parameters.addValue("workflowId",workflow.id);
		parameters.addValue("name",workflow.name);
		parameters.addValue("description",workflow.description);

		executeSql(sql, parameters);
	}

	@SuppressWarnings("unused")
	private void createSubjectAreaPermission(RemediationPermission permission, int subjectAreaId) throws Exception
	{
		// Grants one user, by name, access to the area, read-only or not.
		String sql = "INSERT INTO SAS_REM_SUBJECT_AREA_PERMISSIONS (SUBJECT_AREA_ID,NAME,READ_ONLY) VALUES (:subjectAreaId,:name,:readOnly)";

		MapSqlParameterSource parameters= new MapSqlParameterSource();
		parameters.addValue("subjectAreaId",subjectAreaId);
		parameters.addValue("name",permission.name);
		parameters.addValue("readOnly",permission.readOnly);

		executeSql(sql, parameters);
	}

	public Long updateRemediationApplication(RemediationApplication app, String username) throws Exception {
		// Saves an application definition. An id of -1 deletes the application by name and returns
		// 0. For an id of 0 or more, the application is found by name, or created if absent. Then,
		// for each non-null list, stored issue types and subject areas are updated, deleted when
		// missing from the request, or created, and their workflows and permissions replaced.
		// Last, a stored function updates the application's own columns, and its long result is
		// returned. A negative id other than -1 skips the lookup and the list handling.
		long id = 0;

		if (app.id == -1) {
			String sql = "SELECT sas_rem_deleteRemediationApplication(:applicationName)";
			MapSqlParameterSource namedParameters = new MapSqlParameterSource();
			namedParameters.addValue("applicationName", app.name);
			executeSqlForInt(sql, namedParameters);
			id = 0;
		} else {
			String updateRemediationApplicationSql = "SELECT sas_rem_updateRemediationApplication(:appName,:displayName,:appDescription,:modifiedBy,:interfaceType,:interfaceGETUrl,:interfacePUTUrl,:interfaceStatusUrl,:customInterfaceName,:customInterfaceType,:allowDynamicChildren)";
			MapSqlParameterSource namedParameters = new MapSqlParameterSource();
			namedParameters.addValue("displayName", app.displayName);
			namedParameters.addValue("appDescription", app.description);
			namedParameters.addValue("modifiedBy",username);
			namedParameters.addValue("interfaceType", app.issueInterfaceType);
			namedParameters.addValue("interfaceGETUrl", app.issueInterfaceGETUrl);
			namedParameters.addValue("interfacePUTUrl", app.issueInterfacePUTUrl);
			namedParameters.addValue("interfaceStatusUrl", app.issueInterfaceStatusUrl);
			namedParameters.addValue("customInterfaceName", app.customInterfaceName);
			namedParameters.addValue("customInterfaceType", app.customInterfaceType);
			namedParameters.addValue("appName", app.name);
			namedParameters.addValue("allowDynamicChildren", app.allowDyanmicCreatedChildren);

			// A new application (id 0) is looked up by name first, so saving the same name twice
			// reuses the stored row.
			if (app.id == 0) {
				String sql = "SELECT CASE WHEN MAX(ID) IS NULL THEN 0 ELSE MAX(ID) END FROM SAS_REM_APPLICATIONS WHERE NAME = :name";
				MapSqlParameterSource lookupParameters = new MapSqlParameterSource("name", app.name);
				app.id = executeSqlForInt(sql, lookupParameters);

				if (app.id == 0) {
					sql = "SELECT sas_rem_createRemediationApplication(:appName,:createdBy,:allowDynamicChildren)";
					MapSqlParameterSource createParameters = new MapSqlParameterSource();
					createParameters.addValue("appName", app.name);
					createParameters.addValue("createdBy",username);
					createParameters.addValue("allowDynamicChildren", app.allowDyanmicCreatedChildren);
					app.id = executeSqlForInt(sql, createParameters);
				}
			}

			if (app.id > 0) {
				// The id is looked up by name again, so the stored id for this name replaces
				// whatever id the request carried.
				String sql = "SELECT CASE WHEN MAX(ID) IS NULL THEN 0 ELSE MAX(ID) END FROM SAS_REM_APPLICATIONS WHERE NAME = :name";
				MapSqlParameterSource lookupParameters = new MapSqlParameterSource("name", app.name);
				app.id = executeSqlForInt(sql, lookupParameters);
				if (app.id == 0) {
					sql = "SELECT sas_rem_createRemediationApplication(:appName,:createdBy,:allowDynamicChildren)";
					MapSqlParameterSource createParameters = new MapSqlParameterSource();
					createParameters.addValue("appName", app.name);
					createParameters.addValue("createdBy",username);
					createParameters.addValue("allowDynamicChildren", app.allowDyanmicCreatedChildren);
					app.id = executeSqlForInt(sql, createParameters);
				}

				// Delete or update existing issue types first
				if (app.issueTypes != null) {
					// Stored types are matched to the request by id or by name. A match with a
					// changed description or plugin name is updated under the stored id, and a
					// stored type with no match is deleted along with its workflows.
					for (Map<String, Object> issueTypeMap : this.getIssueTypes(app.id)) {
						Integer issueTypeId = (Integer) issueTypeMap.get("id");
						String issueTypeName = (String) issueTypeMap.get("name");
						Boolean found = false;
						for (int i = 0; i < app.issueTypes.size(); i++) {
							RemediationIssueType issueType = app.issueTypes.get(i);
							if (issueTypeId.equals(issueType.id) || issueTypeName.equals(issueType.name)) {
								String oldDesc = (String) issueTypeMap.get("description");
								String oldPluginName = (String) issueTypeMap.get("plugin_name");
								// Null stored descriptions and plugin names compare as empty
								// strings, and so does a null incoming description.
								if (issueTypeMap.get("description") == null) oldDesc = "";
								if (issueTypeMap.get("plugin_name") == null) oldPluginName = "";

								String newDesc = issueType.description;
								String newPluginName = issueType.pluginName;
								if (newDesc == null) newDesc = "";

								if (!oldDesc.equals(newDesc)
									|| !oldPluginName.equals(newPluginName)) {
									// The stored id is copied in so that an update matched by name
									// targets the existing row.
									issueType.id = issueTypeId;
									this.updateIssueType(issueType, username);
								}
								found = true;
								break;
							}
						}
						if (!found) {
							this.deleteIssueType(issueTypeId);
						}
					}

					// Each requested type is then found by name within this application, or
					// created when the lookup gives 0.
					for (RemediationIssueType issueType : app.issueTypes) {
						int issueTypeId = 0;
						String issueTypeSql = "SELECT CASE WHEN MAX(ID) IS NULL THEN 0 ELSE MAX(ID) END FROM SAS_REM_ISSUE_TYPES WHERE NAME = :name AND REMEDIATION_APPLICATION_ID = :appId";
						MapSqlParameterSource issueTypeParameters = new MapSqlParameterSource();
						issueTypeParameters.addValue("name", issueType.name);
						issueTypeParameters.addValue("appId", app.id);
						issueTypeId = executeSqlForInt(issueTypeSql, issueTypeParameters);
						if (issueTypeId == 0) {
							issueType.applicationId = app.id;
							issueTypeId = this.createIssueType(issueType, username);
						}

						// Add its workflows, if it has any
						if (issueType.workflows != null) {
							// Remove existing workflow records
							this.deleteIssueTypeWorkflows(issueTypeId);

							// These inserts follow the removal of the type's links. A null
							// workflows list skips both steps and keeps the stored links; an empty
							// list leaves none.
							for (RemediationWorkflow workflow : issueType.workflows) {
								this.createIssueTypeWorkflow(workflow, issueTypeId);
							}
						}
					}
				}

				// Delete or update subject areas next
				if (app.subjectAreas != null) {
					// Subject areas go through the same match, update, delete and create steps.
					// deleteSubjectArea keeps an area still used by tasks and removes only its
					// permissions.
					for (Map<String, Object> subjectAreaMap : this.getSubjectAreas(app.id)) {
						Integer subjectAreaId = (Integer) subjectAreaMap.get("id");
						String subjectAreaName = (String) subjectAreaMap.get("name");
						Boolean found = false;

						for (int i = 0; i < app.subjectAreas.size(); i++) {
							RemediationSubjectArea subjectArea = app.subjectAreas.get(i);
							if (subjectAreaId.equals(subjectArea.id) || subjectAreaName.equals(subjectArea.name)) {
								String oldDesc = (String) subjectAreaMap.get("description");
								if (subjectAreaMap.get("description") == null) oldDesc = "";

								String newDesc = subjectArea.description;
								if (newDesc == null) newDesc = "";

								if (!oldDesc.equals(newDesc)) {
									subjectArea.id = subjectAreaId;
									this.updateSubjectArea(subjectArea, username);
								}
								found = true;
								break;
							}
						}
						if (!found) {
							this.deleteSubjectArea(subjectAreaId);
						}
					}

					for (RemediationSubjectArea subjectArea : app.subjectAreas) {
						int subjectAreaId = 0;
						String subjectAreaSql = "SELECT CASE WHEN MAX(ID) IS NULL THEN 0 ELSE MAX(ID) END FROM SAS_REM_SUBJECT_AREAS WHERE NAME = :name AND REMEDIATION_APPLICATION_ID = :appId";
						MapSqlParameterSource subjectAreaParameters = new MapSqlParameterSource();
						subjectAreaParameters.addValue("name", subjectArea.name);
						subjectAreaParameters.addValue("appId", app.id);
						subjectAreaId = executeSqlForInt(subjectAreaSql, subjectAreaParameters);
						if (subjectAreaId == 0) {
							subjectArea.applicationId = app.id;
							subjectAreaId = this.createSubjectArea(subjectArea, username);
						}

						// Add its permissions, if it has any
						if (subjectArea.permissions != null) {
							// Remove any existing permissions
							this.deleteSubjectAreaPermission(subjectAreaId);

							// A null permissions list keeps the stored rows; any list, after
							// deleteSubjectAreaPermission, becomes the full set.
							for (RemediationPermission permission : subjectArea.permissions) {
								this.createSubjectAreaPermission(permission, subjectAreaId);
							}
						}
					}
				}
			}
			// Runs for every id except -1, after the lists are handled.
			id = executeSqlForLong(updateRemediationApplicationSql, namedParameters);
		}
		return id;
	}

	public List<Map<String, Object>> getSubjectAreas(int applicationId) {
		// TASK_COUNT counts, as an integer, the tasks that use each area.
		String sql = "SELECT *,(SELECT COUNT(*) FROM SAS_REM_TASKS w WHERE REMEDIATION_SUBJECT_AREA_ID = s.ID)::integer TASK_COUNT FROM SAS_REM_SUBJECT_AREAS s WHERE REMEDIATION_APPLICATION_ID = :applicationId";
		MapSqlParameterSource params = new MapSqlParameterSource("applicationId", applicationId);
		return getJdbcTemplate().queryForList(sql, params);
	}

	public List<Map<String, Object>> getIssueTypes(int applicationId) {
		// WORKFLOW_COUNT counts the workflow links of each issue type.
		String sql = "SELECT *, (SELECT COUNT(*) FROM SAS_REM_ISSUE_WORKFLOWS w WHERE ISSUE_TYPE_ID = i.ID) AS WORKFLOW_COUNT FROM SAS_REM_ISSUE_TYPES i WHERE REMEDIATION_APPLICATION_ID = :applicationId";
		MapSqlParameterSource params = new MapSqlParameterSource("applicationId", applicationId);
		return getJdbcTemplate().queryForList(sql, params);
	}

	public List<Map<String, Object>> getIssueTypeWorkflows(int issueTypeId) {
		// Adds the issue type's name and application to each workflow row.
		String sql = "SELECT w.*, i.NAME AS ISSUE_TYPE,i.REMEDIATION_APPLICATION_ID FROM SAS_REM_ISSUE_WORKFLOWS w INNER JOIN SAS_REM_ISSUE_TYPES i ON w.ISSUE_TYPE_ID = i.ID WHERE w.ISSUE_TYPE_ID = :issueTypeId";
		MapSqlParameterSource params = new MapSqlParameterSource("issueTypeId", issueTypeId);
		return getJdbcTemplate().queryForList(sql, params);
	}	

	/**
	 * Update a remediation issue
	 *
	 * @param inputs The update inputs, holding the remediation issue to be updated.
	 * @return map with the update result, the issues and any exception details
	 */    	 
	public Map<String, Object> updateRemediationIssue(Map<String, Object> inputs) throws Exception {
		// Applies a partial update from inputs "issue" and returns "modified", the reloaded
		// "issues", and "exceptionArea", "exceptionType" and "exceptionIssueElement", the last
		// three empty on success. Fields left null in the request keep their stored values and are
		// not written. An update proceeds only for an existing issue that is open, in workflow, or
		// in progress and owned by the modifier, and only when the modifier has write permission
		// on its subject area and more than view capability. Failures inside the main try block
		// are reported in the map and logged rather than thrown.
		String exceptionArea = "";
		String exceptionType = "";
		String exceptionIssueElement = "";
		RemediationIssue issue = inputs.containsKey("issue") ? (RemediationIssue) inputs.get("issue") : new RemediationIssue();
		int issueId = issue.getId();
		int topicId = issue.getRemediationItemId();
		int groupId = issue.getRemediationTaskId();
		Boolean apiUpdate = inputs.containsKey("apiUpdate") ? (Boolean) inputs.get("apiUpdate") : false ;
		String locale = inputs.containsKey("locale") ? (String) inputs.get("locale") : "";

		String sql = "SELECT * FROM SAS_REM_ISSUES_VW v WHERE v.ID = :issueId";
		MapSqlParameterSource parameters = new MapSqlParameterSource("issueId", issueId);

		// An API update must also name the issue's task and item. A mismatch finds no row and ends
		// as NOT_FOUND.
		if (apiUpdate){
			parameters.addValue("groupId", groupId);
			parameters.addValue("topicId", topicId);

			sql = "SELECT * FROM SAS_REM_ISSUES_VW v "
					+ "WHERE v.ID = :issueId AND v.REMEDIATION_TASK_ID=:groupId AND v.REMEDIATION_ITEM_ID=:topicId";
		}

		int status = 0;
		int applicationId = 0;
		int subjectAreaId = 0;
		int foundIssueId = 0;
		String owner = "";
		String issueName = "";
		boolean updateOwner = true;
		boolean updateStatus = true;
		boolean updateImportance = true;
		boolean updateDueDate = true;
		boolean updateNote = true;

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ'Z'");
				
		List<Map<String,Object>> rows = getJdbcTemplate().queryForList(sql, parameters);		
		for (Map<String,Object> issueRow : rows) {			
			foundIssueId = (int) (issueRow.get("ID"));
			issueName = (String) (issueRow.get("ISSUE"));
			owner = (String) issueRow.get("OWNER");
			status = (int) (issueRow.get("REMEDIATION_STATUS_ID"));
			// Both queries read the issues view, so these columns are present. The column set of
			// both queries and the casts in this loop stay coupled.
			applicationId = (int) (issueRow.get("APPLICATION_ID"));
			subjectAreaId = (int) (issueRow.get("SUBJECT_AREA_ID"));

			issue.setRemediationItemId((int) (issueRow.get("REMEDIATION_ITEM_ID")));
			issue.setParentId((int) (issueRow.get("REMEDIATION_ITEM_ID")));
			issue.setRemediationTaskId((int) (issueRow.get("REMEDIATION_TASK_ID")));
			issue.setIssue((String) (issueRow.get("ISSUE")));
			issue.setName((String) (issueRow.get("ISSUE")));
			issue.setWorkFlowId((String) (issueRow.get("WORKFLOW_ID")));
			issue.setCreateDate((Timestamp) (issueRow.get("CREATE_DATE")));
			issue.setCreatedTimeStamp(issue.getCreateDate() != null ? formatter.format(issue.getCreateDate()) : null );
			issue.setCreatedBy((String) (issueRow.get("CREATED_BY")));
			issue.setModifiedDate((Timestamp) (issueRow.get("MODIFIED_DATE")));
			issue.setModifiedTimeStamp(issue.getModifiedDate() != null ? formatter.format(issue.getModifiedDate()) : null );

			// A request without an assignee name keeps the stored owner and does not write it. The
			// same holds below for importance, due date, note and status.
			if (issue.getAssignee() == null  || issue.getAssignee().name == null){
				updateOwner = false;
				RemediationUser assignee = new RemediationUser();
				assignee.name = (String) (issueRow.get("OWNER"));
				issue.setAssignee(assignee);
			}

			if (issue.getImportance() == null){
				updateImportance = false;
				// The stored priority becomes the importance name; for example, 4 becomes "high".
				issue.setImportance(Importance.values()[(int) (issueRow.get("PRIORITY")) - 1].name());
			}

			if (issue.getDueDate() == null) {
				updateDueDate = false;
				issue.setDueDate((Date) issueRow.get("DUE_DATE"));
			}

			if (issue.getNote() == null) {
				updateNote = false;
				issue.setNote((String) (issueRow.get("NOTE")));
			}
			
			if (issue.getStatus() == null){
				updateStatus = false;
				issue.setStatus(Status.values()[(int) (issueRow.get("REMEDIATION_STATUS_ID")) - 1].name());
			}
		}

		String modifiedBy = issue.getModifiedBy();
		long modified = 0;
		// Permission is checked on the issue's subject area. When no row was found, the id stays
		// 0.
		RemediationPermission permission = getUserSubjectAreaPermission(modifiedBy, subjectAreaId);

		Boolean isOwner = false;

		if (issue.getAssignee().name.equals(issue.getModifiedBy()) || status == Status.open.value || issue.getAssignee().name.equals("(unassigned)"))
			isOwner = true;

		if (issue.getWorkFlowId() != null) isOwner = isWorkflowOwner(modifiedBy, issue.getWorkFlowId(), locale);

		// Example: an issue in progress owned by "ann" can be changed by ann but not by "bob",
		// whose request ends in the status error below.
		if (foundIssueId > 0 && (status == Status.open.value || status == Status.inWorkflow.value || (status == Status.inProgress.value && owner.equals(modifiedBy)))) {
			// A request that names a workflow for an issue already in workflow changes nothing and
			// reports a WORKFLOW error.
			if (status == Status.inWorkflow.value && issue.getWorkFlowName() != null) {
				if (issue.getWorkFlowName() != null) {
						exceptionArea = "WORKFLOW";
						exceptionType = "INTERNAL_SERVER_ERROR";
							String msg = Messages.msgUnableToUpdateWorkflowIssue(locale);
							Logger.getLogger(this.getClass()).log(Level.ERROR, msg, (Throwable)null);
				}
			}
			else {
				//RETURN HTTP 403 WHEN GUEST USER TRIES TO UPDATE AN ISSUE
				//RETURN HTTP 403 WHEN USER DOESN'T HAVE PERMISSIONS FOR THE SELECTED APPLICATION
				if (!permission.hasPermission || permission.readOnly || hasViewOnlyCapability(modifiedBy)) {
					exceptionArea = "UPDATE_ISSUE";
					exceptionType = "FORBIDDEN";
					String msg = Messages.msgUnableToUpdateRemediationIssue(locale);
					Logger.getLogger(this.getClass()).log(Level.ERROR, msg, (Throwable)null);
				}
				else{
					try {
						if (modifiedBy != null && (status == Status.open.value || status == Status.inWorkflow.value || (status == Status.inProgress.value && owner.equals(modifiedBy)))) {							
							if (updateNote && issue.getNote() != null)
								updateIssueByElement(issueId, "note", issue.getNote().toString(), modifiedBy);

							// The importance name becomes its number, so "critical" gives "5". An
							// unknown name throws and is caught by the outer handler as an
							// UPDATE_ISSUE error.
							if (updateImportance && issue.getImportance() != null)
								updateIssueByElement(issueId, "priority", Integer.toString(Importance.valueOf(issue.getImportance()).value), modifiedBy);

							if (updateDueDate && issue.getDueDate() != null) {
								String dateString = issue.getDueDate().toString();
								if (apiUpdate){
									//Check if due date is allowed (Today or in the future)
									SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd");
									dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
									dateString = dateFormatGmt.format(issue.getDueDate());
									Calendar calendar = Calendar.getInstance();
									calendar.add(Calendar.DAY_OF_MONTH,-1);
									SimpleDateFormat dateFormatGmt2 = new SimpleDateFormat("yyyy-MM-dd");
									Date dueDate = dateFormatGmt2.parse(dateString);

									if (dueDate.before(calendar.getTime())){
										exceptionArea = "UPDATE_ISSUE";
										exceptionType = "INTERNAL_SERVER_ERROR";
										exceptionIssueElement = "due date";
										String msg = Messages.msgUnableToUpdateIssueDueDate(locale);
										Logger.getLogger(this.getClass()).log(Level.ERROR, msg, (Throwable)null);
									}
									else updateIssueByElement(issueId, "due", dateString, modifiedBy);
								}
								else updateIssueByElement(issueId, "due", dateString, modifiedBy);
							}

							// When both a status and a new assignee other than the modifier
							// arrive, the issue is reopened and handed to that assignee, and the
							// requested status is dropped. Example: status inProgress with
							// assignee "bob" and modifier "ann" gives status open, owned by bob.
							if (updateStatus && updateOwner && !issue.getAssignee().name.equals(modifiedBy)){
								updateIssueByElement(issueId, "status", Integer.toString(Status.open.value), modifiedBy);
								updateIssueByElement(issueId, "owner", issue.getAssignee().name, modifiedBy);
								
								updateStatus = false;
								updateOwner = false;
							}

							// Changing only the owner to someone else reopens a non-open issue
							// before the new owner is written.
							if (updateOwner && issue.getAssignee().name != null) {
								if (status != Status.open.value && !issue.getAssignee().name.equals(modifiedBy)) {
									issue.setStatus("open");
									status = Status.open.value;
									owner = modifiedBy;
									
									updateIssueByElement(issueId, "status", Integer.toString(Status.open.value), modifiedBy);
								}
								
								updateIssueByElement(issueId, "owner", issue.getAssignee().name, modifiedBy);
							}

							// A status change makes the modifier the owner. "inWorkflow" cannot be
							// set this way, and an unknown name is reported as a status error.
							if (updateStatus && issue.getStatus() != null && !issue.getStatus().equals("inWorkflow")) {
								try {
									status = Status.valueOf(issue.getStatus()).value;
									RemediationUser assignee = new RemediationUser();
									assignee.name = modifiedBy;
									issue.setAssignee(assignee);
									owner = modifiedBy;
									updateIssueByElement(issueId, "owner", issue.getAssignee().name, modifiedBy);
									updateIssueByElement(issueId, "status", Integer.toString(Status.valueOf(issue.getStatus()).value), modifiedBy);
								}
								catch (Exception e) { 
									exceptionArea = "UPDATE_ISSUE";
									exceptionType = "INTERNAL_SERVER_ERROR";
									exceptionIssueElement = "status";
									String msg = Messages.msgUnableToUpdateIssueStatus(locale);
									Logger.getLogger(this.getClass()).log(Level.ERROR, msg, (Throwable)null);
								}
							}
														
							if (issue.getWorkFlowName() != null && !issue.getWorkFlowName().isEmpty()) {	
								// A workflow may be started only while the issue is open, or in
								// progress and owned by the modifier.
								if (status != Status.open.value && !(status == Status.inProgress.value && owner.equals(modifiedBy))) {		//if issue has been assigned to someone else, don't launch workflow										
									exceptionArea = "WORKFLOW";
									exceptionType = "INTERNAL_SERVER_ERROR";
									String msg = Messages.msgUnableToStartWorkflow(locale);
									Logger.getLogger(this.getClass()).log(Level.ERROR, msg, (Throwable)null);
								}
								else {
									String workflowName = issue.getWorkFlowName();
									//check if workflow name is associated with the issue type
									if (issueTypeHasWorkflow(workflowName, issueName, applicationId)) {
										// The workflow name must be linked to this issue type in
										// this application; the definition is then looked up by
										// label.
										String workflowDefinitionId = getWorkflowDefinitionId(workflowName);
										// A definition id that cannot be found is reported, and
										// startWorkflow does nothing with an empty id.
										if (workflowDefinitionId.isEmpty()) {
											exceptionArea = "WORKFLOW";
											exceptionType = "INTERNAL_SERVER_ERROR";
											exceptionIssueElement = "workflow name";
											String msg = Messages.msgWorkflowTemplateNotFound(workflowName, locale);
											Logger.getLogger(this.getClass()).log(Level.ERROR, msg, (Throwable)null);
										} 
										Map<String, Object> itemInputs = new HashMap<String, Object>();
										itemInputs.put("itemId", topicId);
										itemInputs.put("includeIssues", false);
										itemInputs.put("locale", locale);										
										itemInputs.put("username", modifiedBy);
										
										RemediationTask task = getTask(groupId, modifiedBy, locale);
										// The item must be visible to the modifier; an empty
										// result throws and is caught as an UPDATE_ISSUE error.
										RemediationItem item = getItem(itemInputs).get(0);

										// Creating the workflow yields its data objects and a
										// creation id. startWorkflow fills those objects from the
										// task, item and issue before starting it.
										Map<String, Object> workflowCreateResult = createWorkflow(issueName, item.getName(), workflowName, issue.getWorkflowTitle());
										Map<String, DataObject> taskData = (Map<String, DataObject>) workflowCreateResult.get("taskData");
										String workflowCreateId = (String) workflowCreateResult.get("workflowCreateId");
										startWorkflow(workflowCreateId, workflowDefinitionId, task, item, issue, taskData);
										
										
										issue.setStatus("WORKFLOW_STATUS");
										updateRemediationWorkflowIssue(issue, locale);
									}
									else {
										exceptionArea = "WORKFLOW";
										exceptionType = "INTERNAL_SERVER_ERROR";
										String msg = Messages.msgWorkflowTemplateNotDefined(issue.getName(), locale);
										Logger.getLogger(this.getClass()).log(Level.ERROR, msg, (Throwable)null);
									}
								}
							}
						}
					}
					catch (Exception e) {
						exceptionArea = "UPDATE_ISSUE";
						exceptionType = "INTERNAL_SERVER_ERROR";
						String msg = Messages.msgUnableToUpdateRemediationIssue(locale);
						Logger.getLogger(this.getClass()).log(Level.ERROR, msg, e);
					}
				}	
			}
		}
		else {			
			// Refused or missing issues: no row gives NOT_FOUND, and an in-progress issue owned by
			// someone else, or a status request of inWorkflow, gives a status error. && binds
			// tighter than ||, so the first test combines updateStatus with inWorkflow.
			String msg = Messages.msgUnableToUpdateRemediationIssue(locale);	
			exceptionArea = "UPDATE_ISSUE";
			exceptionType = "INTERNAL_SERVER_ERROR";
			if (foundIssueId == 0){
				exceptionType = "NOT_FOUND";
				msg = Messages.msgIssueNotFound(locale);
			}
			else if (updateStatus && issue.getStatus().equals("inWorkflow") || (status == Status.inProgress.value && !owner.equals(modifiedBy))){
				exceptionArea = "UPDATE_ISSUE";
				exceptionType = "INTERNAL_SERVER_ERROR";
				exceptionIssueElement = "status";
				msg = Messages.msgUnableToUpdateIssueStatus(locale);
			}
			Logger.getLogger(this.getClass()).log(Level.ERROR, msg, (Throwable) null);
		}

		// The issue is read back in every case, under the modifier's permissions, so the result
		// shows the stored state.
		Map<String, Object> issueInput = new HashMap<String, Object>();
		issueInput.put("issueId", issueId);
		issueInput.put("username", modifiedBy);
		issueInput.put("locale", locale);

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("modified", modified);
		result.put("issues", getIssues(issueInput));
		result.put("exceptionArea", exceptionArea);
		result.put("exceptionType", exceptionType);
		result.put("exceptionIssueElement", exceptionIssueElement);

		return result;
	}

	private String getStatusURL(int id) throws Exception {
		// A stored function gives the issue's application id. An empty string comes back when no
		// application row matches.
		String sql = "SELECT INTERFACE_STATUS_URL FROM SAS_REM_APPLICATIONS WHERE ID = (SELECT sas_rem_getIssueApplicationId(:id))";
	    MapSqlParameterSource parameters = new MapSqlParameterSource("id", id);

		List<Map<String,Object>> rows = getJdbcTemplate().queryForList(sql, parameters);
	    String url = "";
	    for (Map<String,Object> tempRow : rows) {
		    url = (String) tempRow.get("INTERFACE_STATUS_URL"); 
	    }
	    
	    return url;
	}
	
	private Boolean issueTypeHasWorkflow(String workflowName, String issueType, int applicationId) throws Exception {
		// True when this application's issue type with this name has a linked workflow with this
		// name.
		String sql = "SELECT COUNT(*) FROM sas_rem_issue_types i INNER JOIN sas_rem_issue_workflows w ON i.ID = w.issue_type_id WHERE i.remediation_application_id = :applicationId AND i.name = :issueType AND w.name = :workflowName";
		MapSqlParameterSource parameters = new MapSqlParameterSource();
		parameters.addValue("applicationId", applicationId);
		parameters.addValue("issueType", issueType);
		parameters.addValue("workflowName", workflowName);
		
	    return executeSqlForInt(sql, parameters) > 0;
	}
	
	private String getWorkflowDefinitionId(String workflowName) throws WorkflowServiceException {
		String workflowDefinitionId = "";
		// Definitions are matched by label. If several share the label, the last one listed wins;
		// none gives an empty string.
		for (ProcessDefinitionInfo definition : workflowDefinitionDAO.getWorkflowDefinitions()) {
			if (definition.getLabel().equals(workflowName)) {
				workflowDefinitionId = definition.getId();
			}
		}	
		return workflowDefinitionId;
	}

	private Map<String, Object> createWorkflow(String issueName, String itemName, String workflowName, String workflowTitle) throws WorkflowServiceException, DataFormatException {
		Map<String, Object> result = new HashMap<String, Object>();
		// Without a title, the workflow is named "item - issue", for example "Invoice 7 - Missing
		// owner".
		if (workflowTitle == null || workflowTitle.isEmpty()) workflowTitle = itemName + " - " + issueName;

		WorkflowCreateResult workflowCreateResult = workflowDAO.createWorkflow(workflowName, workflowTitle, 0);											
		Map<String, DataObject> taskData = new HashMap<String, DataObject>();
		List<WorkListDetails> taskList = workflowCreateResult.taskDetails;

		// The data objects of the last listed task are kept; no tasks leave an empty map.
		for (WorkListDetails t : taskList) {
			taskData = t.getTask().getDataObjects();
		}
		
		result.put("taskData", taskData);
		result.put("workflowCreateId", workflowCreateResult.id);
		
		return result;
	}
	
	private String startWorkflow(String workflowCreateId, String workflowDefinitionId, RemediationTask task, RemediationItem item, RemediationIssue issue, Map<String, DataObject> taskData) throws Exception {
		// Fills the created workflow's data objects by label from the task, item and issue, then
		// starts it. It records on the issue the start value "workflowId | definitionId", the
		// current task label and its participants, all attributed to the task's creator. Labels
		// not listed are left as they were. Returns the started workflow id, or an empty string,
		// starting nothing, when the definition id is null or empty.
		String workflowId = "";
			
		//Start Workflow
		if (workflowDefinitionId != null && !workflowDefinitionId.isEmpty()) {														
			// Set workflow properties
			for (Map.Entry<String, DataObject> dataObject : taskData.entrySet()) {
				DataObject ob = dataObject.getValue();

				if (ob.getLabel().equals("Application")) {
					ob.setText(task.getApplication());
					dataObject.setValue(ob);
				}
				else if (ob.getLabel().equals("Assignee")) {
					ob.setText(issue.getAssignee().name);
					dataObject.setValue(ob);
				}
				else if (ob.getLabel().equals("Created")) {
					ob.setDate(issue.getCreateDate());
					dataObject.setValue(ob);
				}
				else if (ob.getLabel().equals("CreatedBy")) {
					ob.setText(issue.getCreatedBy());
					dataObject.setValue(ob);
				}
				else if (ob.getLabel().equals("Modified")) {
					ob.setDate(issue.getModifiedDate());
					dataObject.setValue(ob);
				}
				else if (ob.getLabel().equals("ModifiedBy")) {
					ob.setText(issue.getModifiedBy());
					dataObject.setValue(ob);
				}
				else if (ob.getLabel().equals("DueDate")) {
					ob.setDate(issue.getDueDate());
					dataObject.setValue(ob);
				}
				else if (ob.getLabel().equals("Field1")) {
					ob.setText(item.getUserDefinedField1());
					dataObject.setValue(ob);
				}
				else if (ob.getLabel().equals("Field2")) {
					ob.setText(item.getUserDefinedField2());
					dataObject.setValue(ob);
				}
				else if (ob.getLabel().equals("Field3")) {
					ob.setText(item.getUserDefinedField3());
					dataObject.setValue(ob);
				}
				else if (ob.getLabel().equals("IssueID")) {
					ob.setText(Integer.toString(issue.getId()));
					dataObject.setValue(ob);
				}
				else if (ob.getLabel().equals("IssueType")) {
					ob.setText(issue.getIssue());
					dataObject.setValue(ob);
				}
				else if (ob.getLabel().equals("Key")) {
					ob.setText(item.getKey());
					dataObject.setValue(ob);
				}
				else if (ob.getLabel().equals("URL")) {
					ob.setText(item.getUrl());
					dataObject.setValue(ob);
				}
				else if (ob.getLabel().equals("Name")) {
					ob.setText(issue.getIssue());
					dataObject.setValue(ob);
				}
				else if (ob.getLabel().equals("Note")) {
					ob.setText(issue.getNote());
					dataObject.setValue(ob);
				}
				else if (ob.getLabel().equals("Importance")) {
					// Importance and status are held on the issue as enum names and sent as their
					// number and label, so "high" becomes 4 and inProgress becomes "In Progress".
					ob.setNumber(Importance.valueOf(issue.getImportance()).value);
					dataObject.setValue(ob);	
				}
				else if (ob.getLabel().equals("Status")) {
					ob.setText(Status.valueOf(issue.getStatus()).statusName);
					if (ob.getText() == null) ob.setText("In Progress");
					dataObject.setValue(ob);
				}
				else if (ob.getLabel().equals("SubjectArea")) {
					ob.setText(task.getSubjectArea());
					dataObject.setValue(ob);
				}
				else if (ob.getLabel().equals("ItemName")) {
					ob.setText(item.getName());
					dataObject.setValue(ob);
				}
				else if (ob.getLabel().equals("TopicID")) {
					ob.setText(Integer.toString(issue.getRemediationItemId()));
					dataObject.setValue(ob);
				}
				else if (ob.getLabel().equals("PackageName")) {
					ob.setText(task.getName());
					dataObject.setValue(ob);
				}
				else if (ob.getLabel().equals("GroupID")) {
					ob.setText(Integer.toString(issue.getRemediationTaskId()));
					dataObject.setValue(ob);
				}
			}

			// Start workflow
			workflowId = workflowDAO.startIssueWorkflow(workflowCreateId, taskData);
			// The current task after the start supplies the status label and the participants
			// stored below.
			TaskImpl taskDetails = workflowDAO.getCurrentTaskDetails(workflowId);
			
			String newValue = "";
			// updateRemediationIssueElement splits this value on "| " to recover the workflow id.
			newValue = workflowId + " | " + workflowDefinitionId;
			
			if (!newValue.isEmpty()){
				updateIssueByElement(issue.getId(), "workflow_started", newValue, task.getCreatedBy());
				updateIssueByElement(issue.getId(), "workflow_status", taskDetails.getLabel(), task.getCreatedBy());
				List<String> participants = new ArrayList<String>();
				for(Participant participant : taskDetails.getParticipants()){					
					participants.add(participant.getName());
				}
				String workflowOwners = StringUtils.collectionToDelimitedString(participants, ", ");															
				workflowOwners = workflowOwners.isEmpty() ? "(unassigned)" : workflowOwners;
				updateIssueByElement(issue.getId(), "workflow_owner", workflowOwners, task.getCreatedBy());
			}
		}
		
		return workflowId;
	}		

  public Map<String, Object> createRemediationTask(RemediationTask remediationGroup, String locale) throws Throwable {
        // Creates a task with its items and issues, or adds items to an existing task when its id
        // is positive. Returns "group", plus exception fields when something failed. The name must
        // be 1 to 50 characters, and the application and subject area must be non-blank; an
        // application that disallows dynamic children also requires a known subject area and known
        // issue types. Issues that name a workflow get one started. On any recorded failure, a
        // newly created task is deleted again. This first call fills the owner cache used to
        // resolve issue owners below.
        getRemediationOwners(locale);
    String exceptionType = "", exceptionArea = "", exceptionIssueElement = "", exceptionMessage = "" ;
    int taskId = 0;
    boolean existingTask = remediationGroup.getId() > 0;
    SimpleDateFormat formatter =new SimpleDateFormat
      ("yyyy-MM-dd'T'HH:mm:ss.SSSZ'Z'");
    if(remediationGroup.getName() == null || remediationGroup.getName().isEmpty())
    {
        exceptionArea = "GROUP";
        exceptionType = "BAD_REQUEST";
        exceptionIssueElement = remediationGroup.getName();
        exceptionMessage = Messages.msgGroupNameRequired(locale);
        Logger.getLogger(getClass()).log(org.apache.log4j.Level.ERROR,exceptionMessage, null);
    } else if(remediationGroup.getName().length() > 50) {
        exceptionArea = "GROUP";
        exceptionType = "BAD_REQUEST";
        exceptionIssueElement = remediationGroup.getName();
        exceptionMessage = Messages.msgRemdiationGroupName(remediationGroup.getName(),locale);
        Logger.getLogger(getClass()).log(org.apache.log4j.Level.ERROR,exceptionMessage, null);
    } else if(remediationGroup.getApplication() == null || remediationGroup.getApplication().trim().isEmpty()
                || remediationGroup.getSubjectArea() == null || remediationGroup.getSubjectArea().trim().isEmpty()) {
        // When both are blank, the subject-area error, set second, is the one reported.
        if(remediationGroup.getApplication() == null || remediationGroup.getApplication().trim().isEmpty()) {
          exceptionArea = "APPLICATION";
          exceptionType = "INTERNAL_SERVER_ERROR";
          exceptionMessage = Messages.msgApplicationNameRequired(locale);
          Logger.getLogger(getClass()).log(org.apache.log4j.Level.ERROR,exceptionMessage, null);
        }
        if(remediationGroup.getSubjectArea() == null || remediationGroup.getSubjectArea().trim().isEmpty()) {
          exceptionArea = "SUBJECT_AREA";
          exceptionType = "INTERNAL_SERVER_ERROR";
          exceptionMessage = Messages.msgSubjectAreaNameRequired(locale);
          Logger.getLogger(getClass()).log(org.apache.log4j.Level.ERROR,exceptionMessage, null);
        }
    } else {    
        int applicationId = 0, subjectAreaId = 0; 
        boolean allowDynamicChildren = true;
        List<String> issueTypes = new ArrayList<>();
        String sql;
        MapSqlParameterSource parameters;
        
        // MAX over no rows still returns one row, so an unknown application gives id 0 with
        // dynamic children allowed.
        sql = "SELECT CASE WHEN MAX(CAST(id AS int)) IS NULL THEN 0 ELSE MAX(CAST(id AS int)) END AS id, CAST(CASE WHEN MAX(CAST(allow_dynamic_children AS int)) IS NULL THEN 1 ELSE MAX(CAST(allow_dynamic_children AS int)) END AS boolean) AS allow_dynamic_children FROM SAS_REM_APPLICATIONS WHERE name=:applicationName";
        parameters = new MapSqlParameterSource();
        parameters.addValue("applicationName", remediationGroup.getApplication());
        List<Map<String, Object>> rows = getJdbcTemplate().queryForList(sql, parameters);
        for (Map row : rows)
        {
            applicationId = ((Integer)row.get("ID")).intValue();
            allowDynamicChildren = (Boolean)row.get("ALLOW_DYNAMIC_CHILDREN");
        }
            
        if(applicationId > 0) {
            sql = "SELECT CASE WHEN MAX(CAST(id AS int)) IS NULL THEN 0 ELSE MAX(CAST(id AS int)) END AS id FROM SAS_REM_SUBJECT_AREAS WHERE name=:subjectAreaName AND remediation_application_id = :applicationId";
            parameters = new MapSqlParameterSource();
            parameters.addValue("subjectAreaName", remediationGroup.getSubjectArea());
            parameters.addValue("applicationId", applicationId);
            subjectAreaId = executeSqlForInt(sql, parameters);

            sql = "SELECT name FROM SAS_REM_ISSUE_TYPES WHERE remediation_application_id =:applicationId";
            parameters = new MapSqlParameterSource();
            parameters.addValue("applicationId", applicationId);
            // Only applications that disallow dynamic children need their issue type names, which
            // are used below to reject other types.
            if(!allowDynamicChildren) {
                rows = getJdbcTemplate().queryForList(sql, parameters);
                for (Map row : rows)
                {
                    issueTypes.add((String)row.get("NAME"));
                }
            }
        }
        // An unknown subject area is refused only for such applications; otherwise the stored
        // function receives the names as given.
        if(!allowDynamicChildren && subjectAreaId == 0) {
          exceptionArea = "SUBJECT_AREA";
          exceptionType = "BAD_REQUEST";
          exceptionIssueElement = remediationGroup.getSubjectArea();
          exceptionMessage = Messages.msgSubjectAreaNotAllowed(remediationGroup.getSubjectArea(),locale);
          Logger.getLogger(getClass()).log(org.apache.log4j.Level.ERROR,exceptionMessage, null);
        } else {
          sql = "SELECT sas_rem_createRemediationTask(:taskName,:description,:applicationName,:subjectArea,:createdBy)";

          parameters = new MapSqlParameterSource();
          parameters.addValue("taskName", remediationGroup.getName());
          parameters.addValue("description", remediationGroup.getDescription());
          parameters.addValue("applicationName", remediationGroup.getApplication());
          parameters.addValue("subjectArea", remediationGroup.getSubjectArea());
          parameters.addValue("createdBy", remediationGroup.getCreatedBy());
          
          int issueCount = 0, itemCount = 0;
          // An existing task is not recreated. Its stored application and subject area ids are
          // read so that permissions are checked against the stored area.
          if(existingTask) {
              taskId = remediationGroup.getId();
              //Take the application and subject area of the stored task
              remediationGroup.setSubjectAreaId(0);
              rows = getJdbcTemplate().queryForList("SELECT * FROM sas_rem_task_vw WHERE id=:taskId", new MapSqlParameterSource("taskId", taskId));
              for (Map row : rows)
              {
                remediationGroup.setApplicationId((Integer)row.get("APPLICATION_ID"));
                remediationGroup.setSubjectAreaId((Integer)row.get("SUBJECT_AREA_ID"));
              }
          } else {
            try
            {
                //this gives us our new group id
                taskId = executeSqlForInt(sql, parameters);

                //Get our task to pass back in JSON
                String taskSQLString = "SELECT * FROM sas_rem_task_vw WHERE id=:taskId";

                // The created task is read back to fill in its id, its application and subject
                // area ids, and its timestamps.
                rows = getJdbcTemplate().queryForList(taskSQLString, new MapSqlParameterSource("taskId", taskId));

                for (Map row : rows)
                {
                  remediationGroup.setId((Integer)row.get("ID"));    
                  remediationGroup.setApplicationId((Integer)row.get("APPLICATION_ID"));      
                  remediationGroup.setSubjectAreaId((Integer)row.get("SUBJECT_AREA_ID"));    
                  remediationGroup.setCreateDate((Timestamp)row.get("CREATE_DATE")); 
                  remediationGroup.setCreatedTimeStamp(remediationGroup.getCreateDate() != null ? formatter.format(remediationGroup.getCreateDate()): null);
                  remediationGroup.setModifiedDate((Timestamp)row.get("MODIFIED_DATE"));  
                  remediationGroup.setModifiedTimeStamp(remediationGroup.getModifiedDate() != null ? formatter.format(remediationGroup.getModifiedDate()): null);
                }
            } 
            catch (Exception e) {
                        // When the function call itself fails, taskId stays 0, so no labels or
                        // items are written.
                        exceptionArea = "GROUP";
                        exceptionType = "INTERNAL_SERVER_ERROR";
                        exceptionMessage = Messages.msgUnableToCreateRemdiationGroup(locale);
                        Logger.getLogger(getClass()).log(org.apache.log4j.Level.ERROR,e.getMessage(), null);
                                    }
          }  
                // Braces around the creator name are stripped, so "{ann}" becomes "ann"; a blank
                // creator becomes null.
                String createdBy =(remediationGroup.getCreatedBy() != null && !remediationGroup.getCreatedBy().isEmpty()) ? remediationGroup.getCreatedBy().replace("{", "").replace("}", "") : null;

                // Permission is checked on the area read back above.
                RemediationPermission permission = getUserSubjectAreaPermission(createdBy, remediationGroup.getSubjectAreaId());

                
            // A creator who is unlisted, read-only or view-only is refused. An existing task's
            // taskId is zeroed; a new task is deleted again by the cleanup at the end.
            if(!permission.hasPermission || permission.readOnly || hasViewOnlyCapability(createdBy)) {
            exceptionArea = "GROUP";
            exceptionType = "FORBIDDEN";
            if(existingTask) {
              taskId = 0;
            }
            String msg = Messages.msgUnableToCreateRemdiationGroup(locale);
            Logger.getLogger(getClass()).log(org.apache.log4j.Level.ERROR,msg, null);
            } else {
                    // Labels come from the userDefinedFieldLabels map when it has entries, and
                    // otherwise from the three field label properties.
                    if(taskId > 0) {
                      //if we have names passed in from the UI, create labels
                      if(remediationGroup.getUserDefinedFieldLabels() != null && remediationGroup.getUserDefinedFieldLabels().size() > 0) {
                        
                          
                            if(remediationGroup.getUserDefinedFieldLabels().get("1") != null && !remediationGroup.getUserDefinedFieldLabels().get("1").isEmpty()) {
                              createRemediationTaskLabel(taskId, 1, remediationGroup.getUserDefinedFieldLabels().get("1"));
                            } 

                            if(remediationGroup.getUserDefinedFieldLabels().get("2") != null && !remediationGroup.getUserDefinedFieldLabels().get("2").isEmpty()) {
                              createRemediationTaskLabel(taskId, 2, remediationGroup.getUserDefinedFieldLabels().get("2"));
                            }

                            if(remediationGroup.getUserDefinedFieldLabels().get("3") != null && !remediationGroup.getUserDefinedFieldLabels().get("3").isEmpty()) {
                              createRemediationTaskLabel(taskId, 3, remediationGroup.getUserDefinedFieldLabels().get("3"));
                            } 

                      } else {
                            if(remediationGroup.getField1Label() != null && !remediationGroup.getField1Label().isEmpty()) {
                              createRemediationTaskLabel(taskId, 1, remediationGroup.getField1Label());
                            } 

                            if(remediationGroup.getField2Label() != null && !remediationGroup.getField2Label().isEmpty()) {
                              createRemediationTaskLabel(taskId, 2, remediationGroup.getField2Label());
                            }

                            if(remediationGroup.getField3Label() != null && !remediationGroup.getField3Label().isEmpty()) {
                              createRemediationTaskLabel(taskId, 3, remediationGroup.getField3Label());
                            } 
                      }
                      //loop through our items (topics)
                      List<RemediationItem> items = remediationGroup.getItems();
                      // An item name over 50 characters ends the whole loop, so later items are
                      // not created. An issue failure continues with the next item, which skips
                      // the rest of that item's issues and its issue insert.
                      itemsloop:
                      for(RemediationItem item : items)
                      {
                        if(item.getName().length() > 50) {
                          exceptionArea = "TOPIC";
                          exceptionType = "BAD_REQUEST";
                          exceptionIssueElement = item.getName();
                          exceptionMessage = Messages.msgTopicNameLength(item.getName(),locale);
                          Logger.getLogger(getClass()).log(org.apache.log4j.Level.ERROR,exceptionMessage, null);
                          break ;
                        }
                        //Set the UDF values
                        String userDefinedField1 = null, userDefinedField2 = null, userDefinedField3 = null;

                        // Field values come from the userDefinedFields map when it has entries,
                        // and otherwise from the three field properties; empty strings become
                        // null.
                        if(item.getUserDefinedFields() != null && item.getUserDefinedFields().size() > 0) {
                            if(item.getUserDefinedFields().get("1") != null && !item.getUserDefinedFields().get("1").isEmpty()) {
                              userDefinedField1 = item.getUserDefinedFields().get("1");
                            } 

                            if(item.getUserDefinedFields().get("2") != null && !item.getUserDefinedFields().get("2").isEmpty()) {
                              userDefinedField2 = item.getUserDefinedFields().get("2");
                            }

                            if(item.getUserDefinedFields().get("3") != null && !item.getUserDefinedFields().get("3").isEmpty()) {
                              userDefinedField3 = item.getUserDefinedFields().get("3");
                            } 
                        } else {
                            if(item.getUserDefinedField1() != null && !item.getUserDefinedField1().isEmpty()) {
                              userDefinedField1 = item.getUserDefinedField1();
                            } 

                            if(item.getUserDefinedField2() != null && !item.getUserDefinedField2().isEmpty()) {
                              userDefinedField2 = item.getUserDefinedField2();
                            }

                            if(item.getUserDefinedField3() != null && !item.getUserDefinedField3().isEmpty()) {
                              userDefinedField3 = item.getUserDefinedField3();
                            } 
                        }
                        // Parameter names carry the suffix 0, because each item is inserted as its
                        // own single-row statement.
                        int i = 0;

                        //create our item

                        parameters = new MapSqlParameterSource();
                        // The task id comes from remediationGroup, which the read-back above
                        // filled in for a new task.
                        parameters.addValue("taskId"  + Integer.toString(i), remediationGroup.getId());
                        parameters.addValue("key" + Integer.toString(i), item.getKey());
                        parameters.addValue("appKey" + Integer.toString(i), item.getAppKey());
                        parameters.addValue("name" + Integer.toString(i), item.getName());
                        parameters.addValue("userDefinedField1" + Integer.toString(i), userDefinedField1);
                        parameters.addValue("userDefinedField2" + Integer.toString(i), userDefinedField2);
                        parameters.addValue("userDefinedField3" + Integer.toString(i), userDefinedField3);
                        parameters.addValue("url" + Integer.toString(i), item.getUrl());
                        parameters.addValue("createdBy" + Integer.toString(i), createdBy);
                        parameters.addValue("modifiedBy" + Integer.toString(i), createdBy);

                        StringBuilder itemsSQLString = new StringBuilder();
                        itemsSQLString.append("INSERT INTO sas_rem_items (remediation_task_id, key, app_key, name, user_defined_field_1, user_defined_field_2, user_defined_field_3, url, created_by, modified_by) VALUES ");
                        itemsSQLString.append(String.format("(%s,%s,%s,%s,%s,%s,%s,%s,%s,%s), ", ":taskId" + Integer.toString(i), ":key" + Integer.toString(i), ":appKey" + Integer.toString(i), ":name" + Integer.toString(i), ":userDefinedField1" + Integer.toString(i), ":userDefinedField2" + Integer.toString(i), ":userDefinedField3" + Integer.toString(i), ":url" + Integer.toString(i), ":createdBy" + Integer.toString(i), ":modifiedBy" + Integer.toString(i)));
                        i++;

                        // The trailing comma is trimmed, and RETURNING * brings back the stored
                        // row with its generated id.
                        String finalItemsSQLString = itemsSQLString.toString().replaceAll(", $", "") + " RETURNING *";
                        List<Map<String, Object>> itemRows = new ArrayList<>();
                        try {
                          itemRows  = getJdbcTemplate().queryForList(finalItemsSQLString, parameters);
                        } catch(Exception e) {
                            // A failed insert leaves itemRows empty, so the item gets no stored id
                            // and no issues.
                            exceptionArea = "TOPIC";
                            exceptionType = "INTERNAL_SERVER_ERROR";
                            exceptionMessage = Messages.msgUnableToCreateGroupTopics(locale);
                            Logger.getLogger(getClass()).log(org.apache.log4j.Level.ERROR,e.getMessage(), null);
                        }

                        for (Map itemRow : itemRows)
                        {
                            // Each returned row adds the row count; a single-row insert adds 1 per
                            // item.
                            itemCount = itemCount + itemRows.size();
                            item.setId((Integer)itemRow.get("ID"));    
                            item.setRemediationTaskId((Integer)itemRow.get("REMEDIATION_TASK_ID"));
                            item.setKey((String)itemRow.get("KEY"));
                            item.setAppKey((String)itemRow.get("APP_KEY"));
                            item.setUrl((String)itemRow.get("URL"));
                            item.setName((String)itemRow.get("NAME")); 
                            item.setUserDefinedField1((String)itemRow.get("USER_DEFINED_FIELD_1"));
                            item.setUserDefinedField2((String)itemRow.get("USER_DEFINED_FIELD_2"));
                            item.setUserDefinedField3((String)itemRow.get("USER_DEFINED_FIELD_3"));
                            item.setCreateDate((Timestamp)itemRow.get("CREATE_DATE"));    
                            item.setCreatedTimeStamp(item.getCreateDate() != null ? formatter.format(item.getCreateDate()): null);    
                            item.setCreatedBy((String)itemRow.get("CREATED_BY"));     
                            item.setModifiedDate((Timestamp)itemRow.get("MODIFIED_DATE")); 
                            item.setModifiedTimeStamp(item.getModifiedDate() != null ? formatter.format(item.getModifiedDate()): null);
                            item.setModifiedBy((String)itemRow.get("MODIFIED_BY")); 

                            Map<String, String> userDefinedField = new HashMap<>();

                            if(item.getUserDefinedField1() != null) {
                            userDefinedField.put("1", item.getUserDefinedField1());
                            }

                            if(item.getUserDefinedField2() != null) {
                            userDefinedField.put("2", item.getUserDefinedField2());
                            }

                            if(item.getUserDefinedField3() != null) {
                            userDefinedField.put("3", item.getUserDefinedField3());
                            }  

                            if(userDefinedField.size() > 0) {
                              item.setUserDefinedFields(userDefinedField);
                            }

                                //Add any issues
                              StringBuilder issueSQLString = new StringBuilder();
                              // The accepted issues of this item become the tuples of one
                              // multi-row insert.
                              issueSQLString.append("INSERT INTO sas_rem_issues (remediation_item_id, remediation_status_id, issue, priority, due_date, note, owner, created_by, modified_by, workflow_definition_id, workflow_id) VALUES ");

                              parameters = new MapSqlParameterSource();
                              int issueParameterCount = 0;
                              
                              // Created workflows are keyed by a random UUID. The UUID is stored
                              // in the workflow_id column and read back after the insert to find
                              // the workflow again.
                              Map<String, Object> createWorkflowResults = new HashMap<>();

                              List<RemediationIssue> issues = item.getIssues(); 

                              for(RemediationIssue issue : issues) {
                                // Applications without dynamic children accept only their
                                // configured issue type names.
                                if(!allowDynamicChildren && !issueTypes.contains(issue.getName())) {
                                  exceptionArea = "NEW_ISSUE";
                                  exceptionType = "METHOD_NOT_ALLOWED";
                                  exceptionIssueElement = item.getName() + " - " + issue.getName();
                                  exceptionMessage = Messages.msgIssueTypeNotAllowed(exceptionIssueElement, locale);
                                  Logger.getLogger(getClass()).log(org.apache.log4j.Level.ERROR, exceptionMessage, null);
                                  continue itemsloop;
                                }

                                int issueStatus, issueImportance;
                                String owner, workflowDefinitionId = "", tempId  = "";

                                if(issue.getName() == null || issue.getName().isEmpty()) {
                                   exceptionArea = "NEW_ISSUE";
                                   exceptionType = "INTERNAL_SERVER_ERROR";
                                   exceptionIssueElement = "name";
                                   exceptionMessage = Messages.msgIssueNameBlank(item.getName(), locale);
                                   Logger.getLogger(getClass()).log(org.apache.log4j.Level.ERROR,exceptionMessage, null);
                                   continue itemsloop;
                                } else if(issue.getName().length() > 50) {
                                  exceptionArea = "NEW_ISSUE";
                                  exceptionType = "BAD_REQUEST";
                                  exceptionIssueElement = item.getName() + " - " + issue.getName();
                                  exceptionMessage = Messages.msgIssueNameLength(exceptionIssueElement, locale);
                                  Logger.getLogger(getClass()).log(org.apache.log4j.Level.ERROR,exceptionMessage, null);
                                  continue itemsloop;
                                } else {
                                  String workflowName = issue.getWorkFlowName();

                                  // workflow_required is 1 or 0, and an unknown type gives 0
                                  // through MAX over no rows.
                                  sql = "SElECT CASE WHEN MAX(CAST(workflow_required AS int)) IS NULL THEN 0 ELSE MAX(CAST(workflow_required AS int)) END AS workflow_required FROM sas_rem_issue_types WHERE remediation_application_id = :applicationId AND name = :issueName";

                                  Integer workflowRequired = executeSqlForInt(sql, new MapSqlParameterSource("applicationId", remediationGroup.getApplicationId()).addValue("issueName", issue.getName()));

                                  if(workflowRequired == 1 && (workflowName == null || workflowName.isEmpty())) {
                                      exceptionArea = "NEW_ISSUE_WORKFLOW";
                                      exceptionType = "BAD_REQUEST";
                                      exceptionIssueElement = item.getName() + " - " + issue.getName();
                                      exceptionMessage = Messages.msgWorkflowRequired(exceptionIssueElement, locale);
                                      Logger.getLogger(getClass()).log(org.apache.log4j.Level.ERROR, exceptionMessage, null);
                                      continue itemsloop;
                                  }

                                  if(workflowName != null && !workflowName.isEmpty()) {
                                      //Check if our workflow is defined
                                      if(!issueTypeHasWorkflow(workflowName, issue.getName(), remediationGroup.getApplicationId())) {
                                        exceptionArea = "WORKFLOW";
                                        exceptionType = "INTERNAL_SERVER_ERROR";
                                        exceptionMessage = Messages.msgWorkflowTemplateNotDefined(issue.getName(), locale);
                                        Logger.getLogger(getClass()).log(org.apache.log4j.Level.ERROR, exceptionMessage, null);
                                        continue itemsloop;
                                      }

                                      //get our workflow definition id
                                      workflowDefinitionId = getWorkflowDefinitionId(issue.getWorkFlowName());

                                      if(workflowDefinitionId.isEmpty()) {
                                        exceptionArea = "WORKFLOW";
                                        exceptionType = "INTERNAL_SERVER_ERROR";
                                        exceptionIssueElement = "workflow_definition_id";
                                        exceptionMessage = Messages.msgWorkflowTemplateNotFound(workflowName, locale);
                                        Logger.getLogger(getClass()).log(org.apache.log4j.Level.ERROR, exceptionMessage, null);
                                        continue itemsloop;
                                      } else {
                                          //create workflow
                                          tempId = UUID.randomUUID().toString();
                                          // The workflow is created now but started only after the
                                          // issue row exists, so the stored issue id can go into
                                          // the workflow data.
                                          createWorkflowResults.put(tempId, createWorkflow(issue.getName(), item.getName(), workflowName, issue.getWorkflowTitle()));
                                      }
                                  }

                                  // The due date's GMT calendar day is parsed back as local
                                  // midnight and stored that way. Dates earlier than this moment a
                                  // day ago are rejected, so today passes.
                                  if(issue.getDueDate() != null)
                                  {
                                    SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd");
                                    dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
                                    //Local time zone   
                                    SimpleDateFormat dateFormatLocal = new SimpleDateFormat("yyyy-MM-dd");

                                    //Time in GMT
                                    Date dueDate = dateFormatLocal.parse( dateFormatGmt.format(issue.getDueDate()));
                                    Calendar calendar = Calendar.getInstance(); 
                                    calendar.add(Calendar.DATE, -1);
                                    issue.setDueDate(dueDate);
                                    if(dueDate.before(calendar.getTime())) {
                                          exceptionArea = "NEW_ISSUE";
                                          exceptionType = "INTERNAL_SERVER_ERROR";
                                          exceptionIssueElement = item.getName() + "-" + issue.getName();
                                          exceptionMessage = Messages.msgInvalidDueDate(exceptionIssueElement, locale);
                                          Logger.getLogger(getClass()).log(org.apache.log4j.Level.ERROR, exceptionMessage, null);
                                          continue itemsloop;
                                    }
                                  } 
                                  
                                   // item.getId() was filled in from the item insert's returned
                                   // row.
                                   issue.setRemediationItemId(item.getId());
                                   // Defaults used when parsing fails: status 1 (open), importance
                                   // 1, no owner.
                                   issueStatus = 1;
                                   issueImportance = 1;
                                   owner = null;
                                  
                                  try {
                                    exceptionIssueElement = item.getName() + "-" + issue.getName();
                                    // Each message is set before its parse, so a failure reports
                                    // the field that failed. The catch keeps the values reached so
                                    // far, and the issue is still inserted.
                                    exceptionMessage = Messages.msgInvalidStatus(exceptionIssueElement, locale);
                                    issueStatus = (issue.getStatus() != null && !issue.getStatus().isEmpty()) ? Status.valueOf(issue.getStatus()).value : 1;
                                    exceptionIssueElement = item.getName() + "-" + issue.getName();
                                    exceptionMessage = Messages.msgInvalidImportance(exceptionIssueElement, locale);
                                    issueImportance = (issue.getImportance() != null && !issue.getImportance().isEmpty()) ? Importance.valueOf(issue.getImportance()).value : 1;
                                    owner = (issue.getAssignee() != null) ? issue.getAssignee().name : null;
                                    
                                    // In progress is kept only when the issue is assigned to its
                                    // creator; otherwise the issue starts open. Example: assignee
                                    // "bob" with creator "ann" stores status 1.
                                    if(issueStatus  == 2 && (owner == null || !owner.equals(createdBy))) {
                                       issueStatus = 1;
                                    }                             
                                  } catch(Exception e) {
                                      exceptionArea = "NEW_ISSUE";
                                      exceptionType = "INTERNAL_SERVER_ERROR";
                                      Logger.getLogger(getClass()).log(org.apache.log4j.Level.ERROR,e.getMessage(), null);
                                  }
                                  
                                  parameters.addValue("itemId"  + Integer.toString(issueParameterCount), issue.getRemediationItemId());
                                  parameters.addValue("status"  + Integer.toString(issueParameterCount), issueStatus);
                                  parameters.addValue("name"  + Integer.toString(issueParameterCount), issue.getName());
                                  parameters.addValue("importance"  + Integer.toString(issueParameterCount), issueImportance);
                                  parameters.addValue("dueDate"  + Integer.toString(issueParameterCount), issue.getDueDate());
                                  parameters.addValue("note"  + Integer.toString(issueParameterCount), issue.getNote());                                  
                                  // A blank or missing owner is stored as "(unassigned)".
                                  parameters.addValue("owner"  + Integer.toString(issueParameterCount), (owner != null && !owner.isEmpty()) ? owner : "(unassigned)");
                                  parameters.addValue("createdBy"  + Integer.toString(issueParameterCount), createdBy);
                                  parameters.addValue("modifiedBy"  + Integer.toString(issueParameterCount), createdBy);
                                  parameters.addValue("workflowDefinitionId"  + Integer.toString(issueParameterCount), (workflowDefinitionId.isEmpty()) ? null : workflowDefinitionId);
                                  parameters.addValue("workflowId" + Integer.toString(issueParameterCount), (tempId.isEmpty()) ? null : tempId);


                                  issueSQLString.append(String.format("(%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s), ", ":itemId" + Integer.toString(issueParameterCount), ":status" + Integer.toString(issueParameterCount), ":name" + Integer.toString(issueParameterCount), ":importance" + Integer.toString(issueParameterCount), ":dueDate" + Integer.toString(issueParameterCount), ":note" + Integer.toString(issueParameterCount), ":owner" + Integer.toString(issueParameterCount), ":createdBy" + Integer.toString(issueParameterCount), ":modifiedBy" + Integer.toString(issueParameterCount), ":workflowDefinitionId" + Integer.toString(issueParameterCount), ":workflowId" + Integer.toString(issueParameterCount)));
                                  issueParameterCount++;
                                }                               
                              }
                              item.setIssues(new ArrayList<RemediationIssue>());
                              // Every issue that reaches this point was accepted, since a
                              // rejection continues the outer loop, so the VALUES list is
                              // non-empty.
                              if(issues != null && issues.size() > 0) {
                                  String finalIssuesSQLString = issueSQLString.toString().replaceAll(", $", "") + " RETURNING *";
                                  List<Map<String, Object>> issueRows = new ArrayList<>();
                                  try { 
                                   issueRows = getJdbcTemplate().queryForList(finalIssuesSQLString, parameters);
                                  } catch(Exception e) {
                                    exceptionArea = "NEW_ISSUE";
                                    exceptionType = "INTERNAL_SERVER_ERROR";
                                    exceptionMessage = Messages.msgUnableToCreateTopicIssues(item.getName(), locale);
                                    Logger.getLogger(getClass()).log(org.apache.log4j.Level.ERROR,e.getMessage(), null);
                                  }

                                  for(Map issueRow : issueRows) {
                                    RemediationIssue issue = new RemediationIssue();
                                    issue.setId((Integer)issueRow.get("ID"));
                                    // Owner display names come from the cache filled at the start
                                    // of the method.
                                    issue.setAssignee(getRemediationOwner((String)issueRow.get("OWNER")));
                                    issue.setRemediationItemId((Integer)issueRow.get("REMEDIATION_ITEM_ID"));
                                    issue.setRemediationTaskId(remediationGroup.getId());
                                    issue.setParentId((Integer)issueRow.get("REMEDIATION_ITEM_ID"));
                                    issue.setRemediationTaskId(item.getRemediationTaskId());
                                    issue.setIssue((String)issueRow.get("ISSUE"));
                                    issue.setName((String)issueRow.get("ISSUE"));
                                    // Stored numbers are mapped back to enum names; for example,
                                    // priority 2 becomes "low".
                                    issue.setImportance(Importance.values()[((Integer)issueRow.get("PRIORITY")).intValue()-1].name());
                                    issue.setStatus(Status.values()[((Integer)issueRow.get("REMEDIATION_STATUS_ID")).intValue()-1].name());
                                    issue.setDueDate((Date)issueRow.get("DUE_DATE"));
                                    issue.setCreateDate((Timestamp)issueRow.get("CREATE_DATE"));    
                                    issue.setCreatedTimeStamp(issue.getCreateDate() != null ? formatter.format(issue.getCreateDate()): null);
                                    issue.setCreatedBy((String)issueRow.get("CREATED_BY"));     
                                    issue.setModifiedDate((Timestamp)issueRow.get("MODIFIED_DATE"));  
                                    issue.setModifiedTimeStamp(issue.getModifiedDate() != null ? formatter.format(issue.getModifiedDate()): null); 
                                    issue.setModifiedBy((String)issueRow.get("MODIFIED_BY"));  
                                    issue.setNote((String)issueRow.get("NOTE"));
                                    issue.setWorkFlowDefinitionId((String)issueRow.get("WORKFLOW_DEFINITION_ID"));  

                                    if(issue.getWorkFlowDefinitionId() != null && !issue.getWorkFlowDefinitionId().isEmpty()) {
                                        // The UUID stored as workflow_id finds the workflow
                                        // created for this issue before the insert.
                                        Map<String, Object> createWorkflowResult = (Map)createWorkflowResults.get(issueRow.get("WORKFLOW_ID"));
                                        Map<String, DataObject> taskData = (Map)createWorkflowResult.get("taskData");
                                        String workflowCreateId = (String)createWorkflowResult.get("workflowCreateId");
                                        //Start the workflow
                                        String workflowId = startWorkflow(workflowCreateId, issue.getWorkFlowDefinitionId(), remediationGroup, item, issue, taskData);

                                        issue.setWorkFlowId(workflowId);
                                        // The stored workflow status text replaces the enum name.
                                        // updateRemediationWorkflowIssue then reads the live
                                        // workflow state and may rewrite status and owner.
                                        issue.setStatus((String)issueRow.get("WORKFLOW_STATUS")); 
                                        issue = updateRemediationWorkflowIssue(issue, locale);
                                    }

                                    item.getIssues().add(issue);
                                  }

                                  // issueCount sums the stored issues across items for the task
                                  // totals set below.
                                  item.setIssueCount(issueRows.size());
                                  issueCount = issueCount + issueRows.size();
                                }
                            }              
                      }
                }      
            }
          
          // The totals and the issue type refresh apply only when a task id exists.
          if(remediationGroup.getId() > 0) {
            //Set issue count
            remediationGroup.setIssueCount(issueCount);
            //set item count
            remediationGroup.setItemCount(itemCount);
            updateRemediationIssuesTypes(remediationGroup.getApplication(), remediationGroup.getCreatedBy());
          }  
        }
    } 

        Map<String, Object> response = new HashMap<>();

    // A failure is reported only when both type and area are set. A new task is then deleted
    // through deleteTask; an existing one is kept.
    if(!exceptionType.isEmpty() && !exceptionArea.isEmpty()) {
      response.put("exceptionType", exceptionType);
      response.put("exceptionArea", exceptionArea);
      response.put("exceptionIssueElement", exceptionIssueElement);
      response.put("exceptionMessage", exceptionMessage);
      if (!existingTask) {
        deleteTask(taskId);
      }
    }

    response.put("group", remediationGroup);
    return response;  
}
    private RemediationIssue updateRemediationWorkflowIssue(RemediationIssue issue, String locale) throws Exception {
        // Brings an issue in line with its workflow. While the workflow runs, the issue gets the
        // task details, a UI hold flag, the current task label as its status and the participants
        // as its owner; status and owner are written only when they differ. Once the workflow is
        // finished, terminated or not found, the issue leaves it. The issue goes in progress for
        // the task owner when the /Assignee data object matches that owner. Otherwise it is
        // reopened for the task owner, or for the last modifier when /Assignee is absent.
        // WorkflowServiceException is logged; other errors propagate.
        String workflowId = issue.getWorkFlowId();
        if (workflowId != null) {
            try {
                String state = workflowDAO.getTaskState(workflowId);
                if (!state.equals("NOT_FOUND") && !state.equals(TaskInfo.TaskState.TERMINATED.toString())
                        && !state.equals(TaskInfo.TaskState.FINISHED.toString())) {
                    com.ralnoro.dm.workflow.model.WorkflowTaskDetail workflowTaskDetail = new com.ralnoro.dm.workflow.model.WorkflowTaskDetail();
                    workflowTaskDetail.setRootTask(workflowDAO.getTaskDetails(workflowId));
                    workflowTaskDetail.setCurrentTask(workflowDAO.getCurrentTaskDetails(workflowId));
                    TaskImpl currentTask = (TaskImpl) workflowTaskDetail.getCurrentTask();
                    issue.setWorkflowTaskDetail(workflowTaskDetail);
                    issue.setUIHold(false);
                    for (Map.Entry<String, DataObject> dataObjectMap : currentTask.getDataObjects().entrySet()) {
                        DataObject dataObject = dataObjectMap.getValue();
                        // A non-zero UI_HOLD number sets the hold flag; without that data object
                        // the flag stays false.
                        if (dataObject.getLabel().equals("UI_HOLD")) {
                            boolean uiHold = dataObject.getNumber().intValue() != 0 ? true : false;
                            issue.setUIHold(uiHold);
                            break;
                        }
                    }
                    if (issue.getStatus() == null || !issue.getStatus().equals(currentTask.getLabel())) {
                        issue.setStatus(currentTask.getLabel());
                        updateIssueByElement(issue.getId(), "workflow_status", currentTask.getLabel(),
                                issue.getModifiedBy());
                    }
                    List<String> participants = new ArrayList<String>();
                    for (Participant participant : currentTask.getParticipants()) {
                        participants.add(participant.getName());
                    }
                    String workflowOwners = StringUtils.collectionToDelimitedString(participants, ", ");
                    // The participants joined with ", " become both the name and the display name
                    // of the assignee, such as "ann, Reviewers"; no participants give
                    // "(unassigned)".
                    workflowOwners = workflowOwners.isEmpty() ? "(unassigned)" : workflowOwners;
                    RemediationUser assignee = new RemediationUser();
                    assignee.name = workflowOwners;
                    assignee.displayName = workflowOwners;
                    // The issue must already have an assignee; getIssues and getTopicIssues always
                    // set one through getRemediationOwner.
                    if (!issue.getAssignee().name.equals(workflowOwners)) {
                        updateIssueByElement(issue.getId(), "owner", workflowOwners, issue.getModifiedBy());
                    }
                    issue.setAssignee(assignee);
                    return issue;
                } else {
                    TaskImpl currentTask = workflowDAO.getTaskDetails(workflowId);
                    if (currentTask.getDataObjects() != null && currentTask.getDataObjects().containsKey("/Assignee")) {
                        DataObject dataObject = currentTask.getDataObject("/Assignee");
                        // A stored assignee equal to the task owner counts as completion by that
                        // owner.
                        if (currentTask.getOwner().equals(dataObject.getText())) {
                            issue.setStatus("In Progress");
                            issue.setAssignee(getRemediationOwner(currentTask.getOwner()));
                            updateIssueByElement(issue.getId(), "workflow_completed", "", issue.getModifiedBy());
                            updateIssueByElement(issue.getId(), "owner", currentTask.getOwner(), issue.getModifiedBy());
                        } else {
                            issue.setStatus("Open");
                            issue.setAssignee(getRemediationOwner(currentTask.getOwner()));
                            // Otherwise one direct update reopens the issue for the task owner and
                            // clears all workflow columns.
                            String sql = "UPDATE sas_rem_issues SET owner = :owner, remediation_status_id = :status, "
                                    + "WORKFLOW_ID = null, WORKFLOW_DEFINITION_ID = null, "
                                    + "WORKFLOW_STATUS = null, MODIFIED_BY =:owner, MODIFIED_DATE=CURRENT_TIMESTAMP WHERE id = :id";
                            MapSqlParameterSource parameters = new MapSqlParameterSource();
                            parameters.addValue("id", issue.getId());
                            parameters.addValue("owner", currentTask.getOwner());
                            parameters.addValue("status", Status.open.value);
                            executeSql(sql, parameters);
                        }
                    } else {
                        // With no /Assignee data object, the issue is reopened for its last
                        // modifier instead.
                        issue.setStatus("Open");
                        issue.setAssignee(getRemediationOwner(issue.getModifiedBy()));
                        String sql = "UPDATE sas_rem_issues SET owner = :owner, remediation_status_id = :status, "
                                + "WORKFLOW_ID = null, WORKFLOW_DEFINITION_ID = null, "
                                + "WORKFLOW_STATUS = null, MODIFIED_BY =:owner, MODIFIED_DATE=CURRENT_TIMESTAMP WHERE id = :id";
                        MapSqlParameterSource parameters = new MapSqlParameterSource();
                        parameters.addValue("id", issue.getId());
                        parameters.addValue("owner", issue.getModifiedBy());
                        parameters.addValue("status", Status.open.value);
                        executeSql(sql, parameters);
                    }
                    // Only a finished workflow, not a terminated or missing one, is posted, and
                    // only when the status URL is set and non-empty.
                    if (state.equals(TaskInfo.TaskState.FINISHED.toString())) {
                        String statusURL = getStatusURL(issue.getId());
                        if (statusURL != null && !statusURL.isEmpty()) {
                            sendIssueStatus(statusURL, issue.getId(), locale);
                        }
                    }
                    // The returned issue no longer points at a workflow.
                    issue.setWorkFlowId(null);
                    issue.setWorkFlowName(null);
                    issue.setWorkFlowDefinitionId(null);
                    issue.setWorkflowTaskDetail(null);
                }
            } catch (WorkflowServiceException e) {
                String msg = Messages.msgUnableToUpdateRemediationIssue(locale);
                Logger.getLogger(getClass()).log(org.apache.log4j.Level.ERROR, msg, e);
            }
        }
        return issue;
    }

    public RemediationTask getTask(int taskId, String username, String locale) throws Exception {
        // Returns one task visible to username, with its items and their issues. When the
        // permission filter hides the task, or it does not exist, an empty task comes back whose
        // id tells which: -1 when a task with that id exists, 0 when none does. Example: task 12
        // in an area listing only ann, read by bob, gives id -1.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ'Z'");
        String taskSQLString = "SELECT * FROM sas_rem_task_vw WHERE id =:taskId AND subject_area_id NOT IN "
                + "(SELECT subject_area_id FROM (SELECT array_agg(name) AS name, subject_area_id "
                + "FROM sas_rem_subject_area_permissions group by subject_area_id) p WHERE NOT array[name]"
                + "::character varying[] @> array[ :username ]::character varying[])";
        RemediationTask task = new RemediationTask();
        List<Map<String, Object>> taskRows = getJdbcTemplate().queryForList(taskSQLString,
                new MapSqlParameterSource("taskId", taskId).addValue("username", username));
        for (Map<String, Object> taskRow : taskRows) {
            task.setId((Integer) taskRow.get("ID"));
            task.setName((String) taskRow.get("NAME"));
            task.setDescription((String) taskRow.get("DESCRIPTION"));
            task.setApplication((String) taskRow.get("APPLICATION"));
            task.setApplicationId((Integer) taskRow.get("APPLICATION_ID"));
            task.setSubjectArea((String) taskRow.get("SUBJECT_AREA"));
            task.setSubjectAreaId((Integer) taskRow.get("SUBJECT_AREA_ID"));
            // Counts come from the task view here, while getQueueList leaves them zero or sums
            // them from items.
            task.setCompleted((Integer) taskRow.get("COMPLETED"));
            task.setIssueCount((Integer) taskRow.get("ISSUE_COUNT"));
            task.setCreateDate((Timestamp) taskRow.get("CREATE_DATE"));
            task.setCreatedTimeStamp((task.getCreateDate() != null) ? formatter.format(task.getCreateDate()) : null);
            task.setCreatedBy((String) taskRow.get("CREATED_BY"));
            task.setModifiedDate((Timestamp) taskRow.get("MODIFIED_DATE"));
            task.setModifiedTimeStamp((task.getModifiedDate() != null) ? formatter.format(task.getModifiedDate())
                    : null);
            task.setModifiedBy((String) taskRow.get("MODIFIED_BY"));

            task.setField1Label((String) taskRow.get("FIELD1_LABEL"));
            task.setField2Label((String) taskRow.get("FIELD2_LABEL"));
            task.setField3Label((String) taskRow.get("FIELD3_LABEL"));

            task.setUserDefinedFieldLabels(new HashMap<String, String>());
            if (task.getField1Label() != null && !task.getField1Label().isEmpty()) {
                task.getUserDefinedFieldLabels().put("1", task.getField1Label());
            }
            if (task.getField2Label() != null && !task.getField2Label().isEmpty()) {
                task.getUserDefinedFieldLabels().put("2", task.getField2Label());
            }
            if (task.getField3Label() != null && !task.getField3Label().isEmpty()) {
                task.getUserDefinedFieldLabels().put("3", task.getField3Label());
            }

            List<Integer> groupIdList = new ArrayList<Integer>();
            Map<String, Object> itemInputs = new HashMap<String, Object>();
            itemInputs.put("locale", locale);
            groupIdList.add(task.getId());
            // getGroupTopics loads the first 500 items of the task, with their issues and without
            // a permission filter.
            task.setItems(getGroupTopics(groupIdList, "GROUP", itemInputs));
            task.setItemCount(task.getItems().size());

        }
        if (taskRows.size() == 0) {
            if (getPackageCount(taskId) > 0) {
                task.setId(-1);
            } else {
                task.setId(0);
            }
        }
        return task;
    }

    private Integer getPackageCount(int packageId) throws Exception {
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        String sql = "SELECT CAST(COUNT(*) AS INT) AS count FROM sas_rem_tasks";
        // A packageId of 0 or less counts all tasks.
        if (packageId > 0) {
            parameters.addValue("packageId", packageId);
            sql = "SELECT CAST(COUNT(*) AS INT) AS count FROM sas_rem_tasks WHERE id=:packageId";
        }
        return executeSqlForInt(sql, parameters);
    }

    private List<RemediationItem> getGroupTopics(List<Integer> idList, String type, Map<String, Object> inputs)
            throws Exception {
        // Reads items, paged with the defaults 0 and 500. Type "GROUP" treats idList as task ids
        // and any other type as item ids; an empty or null list reads all items. No subject-area
        // filter applies here. With includeIssues, the default, each item gets its issues from
        // getTopicIssues. The HashMap result does not keep query order.
        int start = (inputs.containsKey("start")) ? ((Integer) inputs.get("start")).intValue() : 0;
        int limit = (inputs.containsKey("limit")) ? ((Integer) inputs.get("limit")).intValue() : 500;
        Boolean includeIssues = (inputs.containsKey("includeIssues")) ? ((Boolean) inputs.get("includeIssues"))
                .booleanValue() : true;
        String locale = (inputs.containsKey("locale")) ? (String) inputs.get("locale") : "";
        String sql = "";
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ'Z'");

        if (idList != null && idList.size() > 0) {
            // Ids are inlined as comma-separated text, so the list must hold integers.
            String ids = StringUtils.collectionToDelimitedString(idList, ",");
            if (type.equals("GROUP")) {
                sql = "SELECT * FROM sas_rem_items_vw WHERE remediation_task_id IN (" + ids
                        + ") OFFSET :start LIMIT :limit";
            } else {
                sql = "SELECT * FROM sas_rem_items_vw WHERE id IN (" + ids + ") OFFSET :start LIMIT :limit";
            }
        } else {
            sql = "SELECT * FROM sas_rem_items_vw OFFSET :start LIMIT :limit";
        }
        List<Integer> itemIdList = new ArrayList<Integer>();
        Map<Integer, RemediationItem> items = new HashMap<Integer, RemediationItem>();
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("start", start);
        parameters.addValue("limit", limit);
        List<Map<String, Object>> itemRows = getJdbcTemplate().queryForList(sql, parameters);
        for (Map<String, Object> itemRow : itemRows) {
            RemediationItem item = new RemediationItem();
            item.setId((Integer) itemRow.get("ID"));
            item.setRemediationTaskId((Integer) itemRow.get("REMEDIATION_TASK_ID"));
            item.setName((String) itemRow.get("NAME"));
            item.setKey((String) itemRow.get("KEY"));
            item.setAppKey((String) itemRow.get("APP_KEY"));
            item.setUrl((String) itemRow.get("URL"));

            // User defined fields
            item.setUserDefinedField1((String) itemRow.get("USER_DEFINED_FIELD_1"));
            item.setUserDefinedField2((String) itemRow.get("USER_DEFINED_FIELD_2"));
            item.setUserDefinedField3((String) itemRow.get("USER_DEFINED_FIELD_3"));

            item.setIssueCount((Integer) itemRow.get("ISSUE_COUNT"));
            item.setCompleted((Integer) itemRow.get("COMPLETED"));
            item.setCompletedText((String) itemRow.get("COMPLETED_TEXT"));
            item.setCreateDate((Timestamp) itemRow.get("CREATE_DATE"));
            item.setCreatedTimeStamp((item.getCreateDate() != null) ? formatter.format(item.getCreateDate()) : null);
            item.setCreatedBy((String) itemRow.get("CREATED_BY"));
            item.setModifiedDate((Timestamp) itemRow.get("MODIFIED_DATE"));
            item.setModifiedTimeStamp((item.getModifiedDate() != null) ? formatter.format(item.getModifiedDate())
                    : null);
            item.setModifiedBy((String) itemRow.get("MODIFIED_BY"));

            item.setUserDefinedFields(new HashMap<String, String>());
            if (item.getUserDefinedField1() != null && !item.getUserDefinedField1().isEmpty()) {
                item.getUserDefinedFields().put("1", item.getUserDefinedField1());
            }
            if (item.getUserDefinedField2() != null && !item.getUserDefinedField2().isEmpty()) {
                item.getUserDefinedFields().put("2", item.getUserDefinedField2());
            }
            if (item.getUserDefinedField3() != null && !item.getUserDefinedField3().isEmpty()) {
                item.getUserDefinedFields().put("3", item.getUserDefinedField3());
            }

            itemIdList.add(item.getId());
            items.put(item.getId(), item);
        }

        if (includeIssues && itemIdList.size() > 0) {
            List<RemediationIssue> issues = getTopicIssues(itemIdList, "ITEM", locale);
            for (RemediationIssue issue : issues) {
                // Each issue's item id is one of the ids just read, so the lookup finds its item.
                items.get(issue.getRemediationItemId()).getIssues().add(issue);
            }
        }

        return new ArrayList<RemediationItem>(items.values());
    }

    private List<RemediationIssue> getTopicIssues(List<Integer> itemIdList, String type, String locale) throws Exception {
        // Loads issues by item ids (type "ITEM") or by issue ids (any other type), or every issue
        // for an empty list, without the subject-area filter. The owner cache is refreshed first
        // so that assignees resolve. Workflow-backed issues are synced through
        // updateRemediationWorkflowIssue, and an issue whose sync throws is logged and left out.
        getRemediationOwners(locale);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ'Z'");
        String sql = "";
        if (itemIdList != null && itemIdList.size() > 0) {
            String ids = StringUtils.collectionToDelimitedString(itemIdList, ",");
            if (type.equals("ITEM")) {
                sql = "SELECT * FROM sas_rem_issues_vw WHERE remediation_item_id IN (" + ids + ")";
            } else {
                sql = "SELECT * FROM sas_rem_issues_vw WHERE id IN (" + ids + ")";
            }
        } else {
            sql = "SELECT * FROM sas_rem_issues_vw";
        }

        List<RemediationIssue> issues = new ArrayList<RemediationIssue>();
        List<Map<String, Object>> issueRows = getJdbcTemplate().queryForList(sql, new MapSqlParameterSource());
        for (Map<String, Object> issueRow : issueRows) {
            RemediationIssue issue = new RemediationIssue();
            issue.setId((Integer) issueRow.get("ID"));
            issue.setAssignee(getRemediationOwner((String) issueRow.get("OWNER")));
            issue.setRemediationItemId((Integer) issueRow.get("REMEDIATION_ITEM_ID"));
            issue.setRemediationTaskId((Integer) issueRow.get("REMEDIATION_TASK_ID"));
            issue.setParentId((Integer) issueRow.get("REMEDIATION_ITEM_ID"));
            issue.setIssue((String) issueRow.get("ISSUE"));
            issue.setName((String) issueRow.get("ISSUE"));
            // Priorities and status ids must lie in 1 to 5 for these lookups.
            issue.setImportance(Importance.values()[(Integer) issueRow.get("PRIORITY") - 1].name());
            issue.setStatus(Status.values()[(Integer) issueRow.get("REMEDIATION_STATUS_ID") - 1].name());
            issue.setDueDate((Date) issueRow.get("DUE_DATE"));
            issue.setCreateDate((Timestamp) issueRow.get("CREATE_DATE"));
            issue.setCreatedTimeStamp((issue.getCreateDate() != null) ? formatter.format(issue.getCreateDate()) : null);
            issue.setCreatedBy((String) issueRow.get("CREATED_BY"));
            issue.setModifiedDate((Timestamp) issueRow.get("MODIFIED_DATE"));
            issue.setModifiedTimeStamp((issue.getModifiedDate() != null) ? formatter.format(issue.getModifiedDate())
                    : null);
            issue.setModifiedBy((String) issueRow.get("MODIFIED_BY"));
            issue.setNote((String) issueRow.get("NOTE"));

            issue.setWorkFlowId((String) issueRow.get("WORKFLOW_ID"));
            issue.setWorkFlowDefinitionId((String) issueRow.get("WORKFLOW_DEFINITION_ID"));
            issue.setWorkflowStartDate((Timestamp) issueRow.get("WORKFLOW_STARTED"));
            try {
                if (issue.getWorkFlowId() != null) {
                    // The stored workflow status text replaces the enum name before the live sync.
                    issue.setStatus((String) issueRow.get("WORKFLOW_STATUS"));
                    issue = updateRemediationWorkflowIssue(issue, locale);
                }
                issues.add(issue);
            } catch (Exception e) {
                String msg = Messages.msgUnableToGetRemediationIssue(locale);
                Logger.getLogger(getClass()).log(org.apache.log4j.Level.ERROR, msg, e);
            }
        }

        return issues;
    }

    private String getUnknowRemediationOwnersSql() throws Exception  {
        // Builds a condition for owners that are set, not unassigned and not among the capable
        // users, on issues outside workflow. Names are inlined with single quotes doubled, so
        // O'Neil becomes 'O''Neil'. With no capable users, the list holds only empty strings.
        List<String> owners = new ArrayList<String>();
        Map<String, String> remedationUsers = userInfoService.getCapableUsers(getCapabilities(true));
        for (Map.Entry<String, String> user : remedationUsers.entrySet()) {
            owners.add(user.getKey().replace("'", "''"));
        }
        String ownersList = "'" + StringUtils.collectionToDelimitedString(owners, "','") + "'";
        return "(v.owner != '(unassigned)' AND v.owner IS NOT NULL AND v.owner NOT IN " + "(''," + ownersList + ")"
                + " AND v.workflow_id IS NULL)";
    }

    private String getRemediationOwnerSql() throws Exception  {
        // The counterpart for known owners. Null owners always match, while blank, unassigned and
        // capable owners match only outside workflow, because AND binds tighter than OR in this
        // SQL.
        List<String> owners = new ArrayList<String>();
        Map<String, String> remedationUsers = userInfoService.getCapableUsers(getCapabilities(true));
        for (Map.Entry<String, String> user : remedationUsers.entrySet()) {
            owners.add(user.getKey().replace("'", "''"));
        }
        String ownersList = "'" + StringUtils.collectionToDelimitedString(owners, "','") + "'";
        return "(v.owner IS NULL OR v.owner IN ('','(unassigned)'," + ownersList + ")" + " AND v.workflow_id IS NULL)";
    }

    private MapSqlParameterSource getFilterMapSqlParameterSource(Map<String, Object> filterMap) {
        // Turns the map from createFilterSql into bound values: the contains text wrapped in %
        // signs, the application, subject area and issue type collections when non-empty, and
        // every generated name such as ownerParameter0, workflowStatus1, ageStart or dueDateEnd. A
        // null map gives an empty source.
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        if (filterMap != null) {
            String containsString = filterMap.containsKey("containsString") ? (String) filterMap.get("containsString")
                    : "";
            Collection<String> applicationParameters = filterMap.containsKey("applicationParameters") ? (Collection<String>) filterMap
                    .get("applicationParameters") : null;
            Collection<String> subjectAreaParameters = filterMap.containsKey("subjectAreaParameters") ? (Collection<String>) filterMap
                    .get("subjectAreaParameters") : null;
            Collection<String> issueTypeParameters = filterMap.containsKey("issueTypeParameters") ? (Collection<String>) filterMap
                    .get("issueTypeParameters") : null;

            if (!containsString.isEmpty()) {
                containsString = "%" + containsString + "%";
                parameters.addValue("containsString", containsString);
            }
            if (applicationParameters != null && applicationParameters.size() > 0) {
                parameters.addValue("applicationParameters", applicationParameters);
            }
            if (subjectAreaParameters != null && subjectAreaParameters.size() > 0) {
                parameters.addValue("subjectAreaParameters", subjectAreaParameters);
            }
            if (issueTypeParameters != null && issueTypeParameters.size() > 0) {
                parameters.addValue("issueTypeParameters", issueTypeParameters);
            }
            // The owner, workflow status, age and date values createFilterSql names
            for (Map.Entry<String, Object> entry : filterMap.entrySet()) {
                // This pattern must stay in step with the parameter names that createFilterSql
                // generates.
                if (entry.getKey().matches("ownerParameter\\d+|workflowStatus\\d+|age(Start|End)|(dueDate|modifiedDate|createdDate)(Start|End)")) {
                    parameters.addValue(entry.getKey(), entry.getValue());
                }
            }
        }
        return parameters;
    }

    /**
     *
     * @param inputs packageId- remediation task id
     * @param inputs itemId- remediation item id
     * @param inputs filter- filter sql if used
     * @param inputs filterMap- parameter map
     * @param inputs start- start row number
     * @param inputs limit- maximum number of rows to return
     * @return Returns a list of remediation issues if available, otherwise it returns an empty list
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
	public List<RemediationIssue> getIssues(Map<String, Object> inputs) throws Exception {
    		
    	// Returns issues visible to username, each with fresh parent item and task objects. With
    	// issueId: that issue, also matched to packageId and itemId when itemId is given.
    	// Otherwise, with packageId or itemId: the issues matching both, paged. Otherwise: all
    	// issues, filtered by the createFilterSql clause in "filter", ordered by id (newest first
    	// unless showNewIssuesFirst is false) and paged. issuesIds adds an id list. Closed and
    	// rejected issues are hidden only in the last mode, and only when hideClosedRejectedIssues
    	// is true; it defaults to false here.
    	int groupId = (inputs.containsKey("packageId") ?(int)inputs.get("packageId") : -1);
		int topicId = (inputs.containsKey("itemId") ? (int) inputs.get("itemId") : -1);
		int issueId = (inputs.containsKey("issueId") ? (int) inputs.get("issueId") : -1);		
		List<Integer> issuesIds = (inputs.containsKey("issuesIds") ?  (List<Integer>)inputs.get("issuesIds") : new ArrayList<Integer>());		
		int start = (inputs.containsKey("start") ? (int) inputs.get("start") : 0);
		int limit = (inputs.containsKey("limit") ? (int) inputs.get("limit") : 500);
		String filter = (inputs.containsKey("filter") ? (String) inputs.get("filter") : "");		
		String username= (inputs.containsKey("username") ? (String) inputs.get("username") : "");
		String locale= (inputs.containsKey("locale") ? (String) inputs.get("locale") : "");
		boolean showNewIssuesFirst = (inputs.containsKey("showNewIssuesFirst") ? (boolean) inputs.get("showNewIssuesFirst") : true);
		boolean hideClosedRejectedIssues = (inputs.containsKey("hideClosedRejectedIssues") ? (boolean) inputs.get("hideClosedRejectedIssues") : false);
		Map<String,Object> filterMap = (inputs.containsKey("filterMap") ? (Map<String,Object>) inputs.get("filterMap") : null);
		
		getRemediationOwners(locale);	    
		String hideClosedRejectedIssuesString = "";
		// Example: hideClosedRejectedIssues true with no ids keeps statuses 1, 2 and 5, while any
		// packageId, itemId or issueId shows all statuses.
		if(hideClosedRejectedIssues && groupId==-1 && topicId ==-1 && issueId==-1)
		{
			hideClosedRejectedIssuesString = " AND ri.remediation_status_id IN (1,2,5)";
		}
		// The inner query joins each issue to its status, item, task, application, subject area
		// and field labels, computes the priority name and the age in days since creation, and
		// applies the permission exclusion. The outer alias v is the name the filter fragments
		// use.
		String sql = "SELECT * FROM (" +
				"SELECT ri.id, rit.name AS remediation_item_name, ri.remediation_item_id, " +
				"rp.name AS remediation_task_name, rp.description, rit.remediation_task_id, ri.issue," +
				"ri.priority, " +
				"CASE WHEN ri.priority = 1 THEN 'Very Low'::text WHEN ri.priority = 2 THEN 'Low'::text WHEN ri.priority = 3 THEN 'Medium'::text WHEN ri.priority = 4 THEN 'High'::text WHEN ri.priority = 5 THEN 'Critical'::text ELSE NULL::text END AS priority_name," +
				"rit.key, rit.app_key,rit.url," +
				"rst.label AS status, ri.remediation_status_id, ri.owner, ri.note, ri.due_date, " +
				"ri.workflow_id, ri.workflow_definition_id, ri.workflow_started," +
				"ri.workflow_status, rit.user_defined_field_1, rit.user_defined_field_2, rit.user_defined_field_3, " +
				"ra.name AS application, ra.id AS application_id, rsa.name AS subject_area,rsa.id AS subject_area_id, ri.create_date, " +
				"ri.created_by, ri.modified_date, ri.modified_by, ruf1.label AS field1_label, " +
				"ruf2.label AS field2_label, ruf3.label AS field3_label," +
				"date_part('day'::text, now() - ri.create_date) AS age " +
				" FROM sas_rem_issues ri" +
				" JOIN sas_rem_status_types rst ON ri.remediation_status_id = rst.id" +
				" JOIN sas_rem_items rit ON ri.remediation_item_id = rit.id" +
				" JOIN sas_rem_tasks rp ON rit.remediation_task_id = rp.id"
				+" JOIN sas_rem_applications ra ON rp.remediation_application_id = ra.id  "
				+" JOIN sas_rem_subject_areas rsa ON rp.remediation_subject_area_id = rsa.id"
				+" LEFT JOIN sas_rem_user_field_labels ruf1 ON rp.id = ruf1.remediation_task_id AND ruf1.index = 1" +
				" LEFT JOIN sas_rem_user_field_labels ruf2 ON rp.id = ruf2.remediation_task_id AND ruf2.index = 2" +
				" LEFT JOIN sas_rem_user_field_labels ruf3 ON rp.id = ruf3.remediation_task_id AND ruf3.index = 3" +				
				" WHERE rsa.id NOT IN ("+
				"SELECT subject_area_id FROM (SELECT array_agg(name) AS name, subject_area_id FROM sas_rem_subject_area_permissions group by subject_area_id) p " +
				"WHERE NOT array[name]::character varying[] @> array[ :currentUsername ]::character varying[]" +
				")" +
				hideClosedRejectedIssuesString +				
				") v ";
		if(issuesIds.size() > 0)
		{
			String ids = StringUtils.collectionToDelimitedString(issuesIds, ",");
			// issuesIds add their own WHERE on the id list.
			sql+= " WHERE v.id IN ("+ids+")";
		}
		MapSqlParameterSource parameters = getFilterMapSqlParameterSource(filterMap);
		parameters.addValue("currentUsername", username);
		List<RemediationIssue> issues = new ArrayList<RemediationIssue>();		
		String issueOrderBy = " ORDER BY v.id ASC";
		if(showNewIssuesFirst)
		{
			issueOrderBy = " ORDER BY v.id DESC";
		}
		if(issueId == -1)
		{
			parameters.addValue("start", start);
			parameters.addValue("limit", limit);
			if(groupId == -1 && topicId == -1)
			{
				if(filter.length()>0)
				{
					sql += filter + issueOrderBy+ " OFFSET :start LIMIT :limit";
				}
				else
				{
					sql+= issueOrderBy + " OFFSET :start LIMIT :limit";	
				}
			}
			else
			{
				parameters.addValue("groupId", groupId);
				parameters.addValue("topicId", topicId);
				// Both ids must match; one left at -1 matches no row.
				sql += " WHERE v.remediation_task_id =:groupId AND v.remediation_item_id =:topicId OFFSET :start LIMIT :limit";
			}
		}
		else
		{
			parameters.addValue("issueId", issueId);
			if(topicId == -1)
			{
				sql += " WHERE v.id =:issueId";
			}
			else
			{
				parameters.addValue("groupId", groupId);
				parameters.addValue("topicId", topicId);
				sql += " WHERE v.id =:issueId AND v.remediation_task_id =:groupId AND v.remediation_item_id =:topicId";
			}
		}
		List<Map<String, Object>> rows =  getJdbcTemplate().queryForList(sql, parameters);
		for (Map<String, Object> issueRow : rows) {
			// Each row gets its own task and item objects as the issue's parent chain, so callers
			// collapse duplicates by id.
			RemediationTask task = new RemediationTask();
			task.setName((String) issueRow.get("REMEDIATION_TASK_NAME"));
			task.setId((Integer) issueRow.get("REMEDIATION_TASK_ID"));
			task.setApplication((String) issueRow.get("APPLICATION"));
			task.setApplicationId((Integer) issueRow.get("APPLICATION_ID"));
			task.setSubjectArea((String) issueRow.get("SUBJECT_AREA"));
			task.setSubjectAreaId((Integer) issueRow.get("SUBJECT_AREA_ID"));
			task.setField1Label((String) issueRow.get("FIELD1_LABEL"));
			task.setField2Label((String) issueRow.get("FIELD2_LABEL"));
			task.setField3Label((String) issueRow.get("FIELD3_LABEL"));
			task.setDescription((String) issueRow.get("DESCRIPTION"));			
			RemediationItem item = new RemediationItem();
			item.setParent(task);
			item.setRemediationTaskId((Integer) issueRow.get("REMEDIATION_TASK_ID"));
			item.setName((String) issueRow.get("REMEDIATION_ITEM_NAME"));
			item.setId((Integer) issueRow.get("REMEDIATION_ITEM_ID"));
			item.setKey((String) issueRow.get("KEY"));
			item.setAppKey((String) issueRow.get("APP_KEY"));
			item.setUrl((String) issueRow.get("URL"));
			item.setUserDefinedField1((String) issueRow.get("USER_DEFINED_FIELD_1"));
			item.setUserDefinedField2((String) issueRow.get("USER_DEFINED_FIELD_2"));
			item.setUserDefinedField3((String) issueRow.get("USER_DEFINED_FIELD_3"));	
			Map<String,String> userDefinedField = new HashMap<String,String>();
			if(item.getUserDefinedField1() != null)
			{
				userDefinedField.put("1", item.getUserDefinedField1());
			}		
			if(item.getUserDefinedField2() != null)
			{
				userDefinedField.put("2", item.getUserDefinedField2());
			}
			if(item.getUserDefinedField3() != null)
			{
				userDefinedField.put("3", item.getUserDefinedField3());
			}
			// userDefinedFields is set only when at least one field is non-null.
			if(userDefinedField.size() > 0)
			{
				item.setUserDefinedFields(userDefinedField);
			}				
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ'Z'");		
			RemediationIssue issue = new RemediationIssue();
			issue.setParent(item);
			issue.setId((Integer) issueRow.get("ID"));		
			issue.setAssignee(getRemediationOwner((String) issueRow.get("OWNER")));
			issue.setRemediationItemId((Integer) issueRow.get("REMEDIATION_ITEM_ID"));
			issue.setRemediationTaskId((Integer) issueRow.get("REMEDIATION_TASK_ID"));
			issue.setIssue((String) issueRow.get("ISSUE"));
			issue.setName((String) issueRow.get("ISSUE"));			
			// Priority and status ids must lie in 1 to 5 for these lookups.
			issue.setImportance(RemediationDAO.Importance.values()[(int)issueRow.get("PRIORITY")-1].name());
			issue.setStatus(RemediationDAO.Status.values()[(int)issueRow.get("REMEDIATION_STATUS_ID")-1].name());
			issue.setDueDate((Date) issueRow.get("DUE_DATE"));
			issue.setCreateDate((Timestamp) issueRow.get("CREATE_DATE"));
			issue.setCreatedTimeStamp((issue.getCreateDate() != null) ? formatter.format(issue.getCreateDate()) : null);	
			issue.setCreatedBy((String) issueRow.get("CREATED_BY"));
			issue.setModifiedDate((Timestamp) issueRow.get("MODIFIED_DATE"));
			issue.setModifiedTimeStamp((issue.getModifiedDate() != null) ? formatter.format(issue.getModifiedDate()) : null);
			issue.setModifiedBy((String) issueRow.get("MODIFIED_BY"));
			issue.setNote((String) issueRow.get("NOTE"));
			issue.setWorkFlowId((String) issueRow.get("WORKFLOW_ID"));
			issue.setWorkFlowDefinitionId((String) issueRow.get("WORKFLOW_DEFINITION_ID"));	
			issue.setWorkflowStartDate((Timestamp)issueRow.get("WORKFLOW_STARTED"));
			try {			
				if(issue.getWorkFlowId() != null)
				{				
					// Workflow-backed issues take the stored workflow status and are then synced
					// with the live workflow. A sync failure drops the issue from the list and is
					// logged.
					issue.setStatus((String) issueRow.get("WORKFLOW_STATUS"));
					issue = updateRemediationWorkflowIssue(issue,locale);					
				}
				issues.add(issue);				
			} catch (Exception e) {				
				String msg = Messages.msgUnableToGetRemediationIssue(locale);
				Logger.getLogger(getClass()).log(Level.ERROR, msg, e);				
			}						
		}
		return issues;
	}

    /**
     *
     * @return Returns the remediation version details
     * @throws Throwable
     */
    public RemediationVersion getRemediationVersions() throws Throwable {
		// Fields come from the last row of the version table; an empty table leaves them null.
		RemediationVersion version = new RemediationVersion();
		String sql = "SELECT * " + "FROM sas_rem_version";
		List<Map<String, Object>> rows =  getJdbcTemplate().queryForList(sql, new MapSqlParameterSource());
		for (Map<String, Object> versionRow : rows) {
			version.webVersion = (String) versionRow.get("web_version");
	    	version.serviceVersion = (String) versionRow.get("service_version");
	    	version.databaseVersion = (String) versionRow.get("database_version");
	    	version.created = (Timestamp) versionRow.get("created");
	    	version.modified = (Timestamp) versionRow.get("modified");
		}
		return version;
	}

	/**
	 *
	 * @return Returns a list of all workflow ids in the database
	 * @throws Throwable
	 */
    public List<String> getIssueWorkflowIds() throws Throwable
    {
    	List<String> result = new ArrayList<String>();
    	// Every non-null workflow id of every issue, with no permission filter.
    	String sql = "SELECT workflow_id FROM sas_rem_issues WHERE workflow_id IS NOT NULL";
    	
    	List<Map<String, Object>> rows =  getJdbcTemplate().queryForList(sql, new MapSqlParameterSource());
		for (Map<String, Object> versionRow : rows) {
			result.add((String) versionRow.get("workflow_id"));
		}
		return result;
    }
    
    /**
     * Get remediation filter items
     * @param inputs filter- filter sql if used
     * @param inputs filterMap- parameter map with the sql of each filter category
     * @param inputs hideClosedRejectedIssues- true to hide closed and rejected issues, otherwise false
     * @param inputs username- user whose subject area permissions apply
     * @return Returns a list of filter items
     * @throws Throwable
     */
    public List<RemediationFilterItem> getFilterItems(Map<String, Object> inputs) throws Throwable {
    	// Counts issues per value of each filter category: owner, workflow owner, unknown owner,
    	// status, workflow status, application, subject area, importance and issue type. Only
    	// subject areas visible to username count. filterMap must not be null, and a category
    	// without a fragment counts as "1=1". Rows with a zero count are dropped.
    	List<RemediationFilterItem> filterItems = new ArrayList<RemediationFilterItem>();
    	String filter = (inputs.containsKey("filter") ? (String) inputs.get("filter") : " WHERE 1=1 ");   
    	filter = (filter.isEmpty()) ? " WHERE 1=1 " : filter;
		@SuppressWarnings("unchecked")
		Map<String,Object> filterMap = (inputs.containsKey("filterMap") ? (Map<String,Object>) inputs.get("filterMap") : null);
		boolean hideClosedRejectedIssues = (inputs.containsKey("hideClosedRejectedIssues") ? (boolean) inputs.get("hideClosedRejectedIssues") : true);
		String username= (inputs.containsKey("username") ? (String) inputs.get("username") : "");		
		// Fragments come from createFilterSql; a category without a selection becomes "1=1".
		String ownerSql = (filterMap.containsKey("ownerSql") ? (String) filterMap.get("ownerSql") : "1=1"); 
		String statusSql = (filterMap.containsKey("statusSql") ? (String) filterMap.get("statusSql") : "1=1");
		String applicationSql = (filterMap.containsKey("applicationSql") ? (String) filterMap.get("applicationSql") : "1=1");
		String subjectAreaSql = (filterMap.containsKey("subjectAreaSql") ? (String) filterMap.get("subjectAreaSql") : "1=1");
		String importanceSql = (filterMap.containsKey("importanceSql") ? (String) filterMap.get("importanceSql") : "1=1");
		String issueTypeSql= (filterMap.containsKey("issueTypeSql") ? (String) filterMap.get("issueTypeSql") : "1=1");
		String filterCheck =  ownerSql + statusSql + applicationSql + subjectAreaSql +importanceSql+issueTypeSql;
		// Each category is counted with the filters of all the other categories applied
		String ownerFilterSql =  (filterCheck.isEmpty()) ? "" : " AND " + statusSql + " AND " +applicationSql+" AND "+subjectAreaSql+" AND "+importanceSql + " AND " +issueTypeSql;
		String statusFilterSql =  (filterCheck.isEmpty()) ? "" :  " AND " +ownerSql + " AND " +applicationSql+" AND "+subjectAreaSql+" AND "+importanceSql+ " AND " +issueTypeSql;
		String applicationFilterSql = (filterCheck.isEmpty()) ? "" : " WHERE " +statusSql + " AND " +ownerSql + " AND "+subjectAreaSql+" AND "+importanceSql+ " AND " +issueTypeSql;
		String subjectAreaFilterSql = (filterCheck.isEmpty()) ? "" :  " WHERE "+statusSql + " AND " +applicationSql + " AND "  +ownerSql +" AND "+importanceSql+ " AND " +issueTypeSql;
		String importanceFilterSql = (filterCheck.isEmpty()) ? "" :  " WHERE "+statusSql + " AND " +applicationSql + " AND "  +subjectAreaSql+" AND "+ownerSql+ " AND " +issueTypeSql;
		String issueTypeFilterSql= (filterCheck.isEmpty()) ? "" :" WHERE "+statusSql + " AND " +applicationSql + " AND "  +subjectAreaSql+" AND "+importanceSql + " AND " +ownerSql;
		MapSqlParameterSource parameters = getFilterMapSqlParameterSource(filterMap);	
		parameters.addValue("currentUsername", username);
		String hideClosedRejectedIssuesString = "";
		if(hideClosedRejectedIssues)
		{
			// Unlike in getIssues, this default hides closed and rejected issues in every case.
			hideClosedRejectedIssuesString = " AND remediation_status_id IN (1,2,5)";
		}
			
		String sql =  new StringBuilder().append("WITH RECURSIVE CTE AS (SELECT * FROM sas_rem_issues_vw WHERE subject_area_id NOT IN ("+
			"SELECT subject_area_id FROM (SELECT array_agg(name) AS name, subject_area_id FROM sas_rem_subject_area_permissions group by subject_area_id) p " +
			"WHERE NOT array[name]::character varying[] @> array[ :currentUsername ]::character varying[]" +
			")"+
			hideClosedRejectedIssuesString + ")" 
			+ " SELECT 'OWNER' AS category, CASE WHEN owner ='' THEN '(unassigned)' WHEN owner IS NULL THEN '(unassigned)' ELSE owner END AS name, CAST(COUNT(*) AS INT) AS count " +
			 " FROM CTE v WHERE " + this.getRemediationOwnerSql() + ownerFilterSql+
			 " GROUP BY CASE WHEN owner ='' THEN '(unassigned)' WHEN owner IS NULL THEN '(unassigned)' ELSE owner END" +
			 " UNION SELECT 'WORKFLOW_OWNER', owner, CAST(COUNT(*) AS INT) AS count FROM CTE v WHERE v.workflow_Id IS NOT NULL " + ownerFilterSql+ 
			 " GROUP BY owner"+
			 " UNION SELECT 'OWNER', '(unknown)', CAST(COUNT(*) AS INT) AS count FROM CTE v WHERE " + this.getUnknowRemediationOwnersSql() + ownerFilterSql+
			 " UNION SELECT 'STATUS', status, CAST(COUNT(*) AS INT) FROM CTE v WHERE v.workflow_Id IS NULL " +statusFilterSql+
			 " GROUP BY status"+
			 " UNION SELECT 'WORKFLOW_STATUS', workflow_status, CAST(COUNT(*) AS INT) FROM CTE v WHERE v.workflow_Id IS NOT NULL " +statusFilterSql+
			 " GROUP BY workflow_status"+
			 " UNION SELECT 'APPLICATION', application, CAST(COUNT(*) AS INT) FROM CTE v" +applicationFilterSql +
			 " GROUP BY application"+
			 " UNION SELECT 'SUBJECT_AREA', subject_area, CAST(COUNT(*) AS INT) FROM CTE v" +subjectAreaFilterSql +
			 " GROUP BY subject_area"+
			 " UNION SELECT 'IMPORTANCE', priority_name, CAST(COUNT(*) AS INT) FROM CTE v" +importanceFilterSql +
			 " GROUP BY priority_name" + 
			 " UNION SELECT 'ISSUE_TYPE', issue, CAST(COUNT(*) AS INT) FROM CTE v" +issueTypeFilterSql +
			 " GROUP BY issue").toString();
		
		// Placeholders left by absent categories are removed; for example, " AND (v.PRIORITY = 1)
		// AND 1=1" loses its last part. A leading " WHERE 1=1" stays valid.
		sql = sql.replace("AND 1=1", " ");
		List<Map<String, Object>> rows = getJdbcTemplate().queryForList(sql,parameters);
		for (Map<String, Object> filterItemRow : rows) {
			RemediationFilterItem filterItem = new RemediationFilterItem();
			filterItem.setCategory((String)filterItemRow.get("category"));
			filterItem.setName((String)filterItemRow.get("name"));
			// A value's name doubles as its filter value.
			filterItem.setValue((String)filterItemRow.get("name"));
			filterItem.setCount((Integer)filterItemRow.get("count"));
			// Values with zero matching issues do not appear.
			if(filterItem.getCount() > 0) { 
				filterItems.add(filterItem); 
			}
		}
		return filterItems;
		
	}
	

    /**
     * Counts open, in-progress and in-workflow issues per status, importance, issue type,
     * assignee, subject area and application, and each row carries the largest count within its
     * category. With currentUserOnly, only issues owned by the user name or by one of the user's
     * group names count. No subject-area permission filter applies. Rows come ordered by category
     * and name, and zero counts are dropped.
     */
    public List<RemediationSummaryItem> getSummaryItems(String username, Boolean currentUserOnly) throws Throwable {
        // 1. Get current user
        RemediationUser user = getCurrentUser(username, "");

        // 2. Get summary items
        MapSqlParameterSource params = new MapSqlParameterSource();
        String currentUserOnlySql = "";
        if (currentUserOnly) {
            // Owners are bound as a parameter list: the user name followed by the user's groups
            List<String> owners = new ArrayList<>();
            owners.add(username);
            // CollectionUtils.isEmpty also covers a null group list, as for an unknown user; an
            // empty string then joins the owner list.
            if (CollectionUtils.isEmpty(user.groups)) {
                owners.add("");
            } else {
                for (Object group : user.groups) {
                    owners.add(String.valueOf(group));
                }
            }
            params.addValue("owners", owners);
            currentUserOnlySql = " WHERE owner IN (:owners)";
        }
        // In-workflow issues are grouped under their workflow status text instead of the status
        // label, and assignees outside the capable users are grouped as "(unknown)".
        String sql = new StringBuilder()
                .append("WITH RECURSIVE CTE AS (SELECT * FROM sas_rem_issues_vw WHERE remediation_status_id IN (1,2,5)) ")
                .append("SELECT CAST(COUNT(*) AS INT) AS count, CASE WHEN remediation_status_id = 5 THEN WORKFLOW_STATUS ELSE status END AS name, ")
                .append("'STATUS' AS category, (SELECT CAST(MAX(count) AS INT) FROM (SELECT COUNT(*) count FROM CTE ").append(currentUserOnlySql).append(" GROUP BY status)i) AS max_count FROM CTE ").append(currentUserOnlySql)
                .append(" GROUP BY CASE WHEN remediation_status_id = 5 THEN WORKFLOW_STATUS ELSE status END")
                .append(" UNION SELECT CAST(COUNT(*) AS INT), priority_name, 'IMPORTANCE',")
                .append("(SELECT CAST(MAX(count) AS INT) FROM (SELECT COUNT(*) count FROM CTE ").append(currentUserOnlySql).append(" GROUP BY priority_name)i) FROM CTE ").append(currentUserOnlySql)
                .append(" GROUP BY priority_name")
                .append(" UNION SELECT CAST(COUNT(*) AS INT), issue, 'ISSUE_TYPE',")
                .append("(SELECT CAST(MAX(count) AS INT) FROM (SELECT COUNT(*) count FROM CTE ").append(currentUserOnlySql).append(" GROUP BY issue)i) FROM CTE ").append(currentUserOnlySql)
                .append(" GROUP BY issue")
                .append(" UNION SELECT CAST(COUNT(*) AS INT), CASE WHEN owner ='' THEN '(unassigned)' WHEN owner IS NULL THEN '(unassigned)' WHEN ")
                .append(getUnknowRemediationOwnersSql()).append(" THEN '(unknown)' ELSE owner END, 'ASSIGNEE',")
                .append("(SELECT CAST(MAX(count) AS INT) FROM (SELECT COUNT(*) count FROM CTE v ").append(currentUserOnlySql).append(" GROUP BY owner)i) FROM CTE v ").append(currentUserOnlySql)
                .append(" GROUP BY CASE WHEN owner ='' THEN '(unassigned)' WHEN owner IS NULL THEN '(unassigned)' WHEN ").append(getUnknowRemediationOwnersSql()).append(" THEN '(unknown)' ELSE owner END")
                .append(" UNION SELECT CAST(COUNT(*) AS INT), subject_area, 'SUBJECT_AREA',")
                .append("(SELECT CAST(MAX(count) AS INT) FROM (SELECT COUNT(*) count FROM CTE ").append(currentUserOnlySql).append(" GROUP BY subject_area)i) FROM CTE ").append(currentUserOnlySql)
                .append(" GROUP BY subject_area")
                .append(" UNION SELECT CAST(COUNT(*) AS INT), application, 'APPLICATION',")
                .append("(SELECT CAST(MAX(count) AS INT) FROM (SELECT COUNT(*) count FROM CTE ")
                .append(currentUserOnlySql)
                .append(" GROUP BY application)i) FROM CTE ")
                .append(currentUserOnlySql)
                .append(" GROUP BY application").toString();
        // The ORDER BY applies to the whole union.
        sql = sql + " ORDER BY category, name";
        List<RemediationSummaryItem> summaryItems = new ArrayList<>();
        List<Map<String, Object>> rows = getJdbcTemplate().queryForList(sql, params);
        for (Map<String, Object> summaryItemRow : rows) {
            RemediationSummaryItem summaryItem = new RemediationSummaryItem();
            summaryItem.setCategory((String) summaryItemRow.get("category"));
            summaryItem.setName((String) summaryItemRow.get("name"));
            summaryItem.setCount((Integer) summaryItemRow.get("count"));
            summaryItem.setMaxCount((Integer) summaryItemRow.get("max_count"));
            if (summaryItem.getCount() > 0) {
                summaryItems.add(summaryItem);
            }
        }
        return summaryItems;
    }

    /**
     * Must be called before any method that creates, starts or reads a workflow.
     */
    public void setWorkflowDAO(WorkflowDAO workflowDAO) {
        this.workflowDAO = workflowDAO;
    }

    public void setWorkflowDefinitionDAO(WorkflowDefinitionDAO workflowDefinitionDAO) {
        this.workflowDefinitionDAO = workflowDefinitionDAO;
    }
}
