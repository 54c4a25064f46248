package com.ralnoro.dm.remediation.dao;

import com.ralnoro.dm.i18n.remediation.Messages;
import com.ralnoro.dm.remediation.model.RemediationIssue;
import com.ralnoro.dm.remediation.model.RemediationItem;
import com.ralnoro.dm.remediation.model.RemediationMetadata;
import com.ralnoro.dm.remediation.model.RemediationPermission;
import com.ralnoro.dm.remediation.model.RemediationTask;
import com.ralnoro.dm.remediation.model.RemediationUser;
import com.ralnoro.dm.workflow.dao.WorkflowDAO;
import com.ralnoro.dm.workflow.dao.WorkflowDefinitionDAO;
import com.ralnoro.svcs.authentication.helper.UserSessionFactory;
import com.ralnoro.svcs.identity.client.Group;
import com.ralnoro.svcs.identity.client.IdentityInformationService;
import com.ralnoro.svcs.identity.client.User;
import com.ralnoro.svcs.userinfo.client.UserInfoServiceInterface;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public class RemediationDAO extends AbstractJdbcDAO {
	private WorkflowDAO workflowDAO;
	private WorkflowDefinitionDAO workflowDefinitionDAO;
	@Autowired private IdentityInformationService identityInformationService;
	@Autowired private UserInfoServiceInterface userInfoService;
	@Autowired private UserSessionFactory userSessionFactory;

	public static final String CAPABILITY_ISSUE_ADMINISTRATION = "IssueAdministration";
	public static final String CAPABILITY_ISSUE_MANAGEMENT = "IssueManagement";
	public static final String CAPABILITY_VIEW_APPLICATION = "ViewApplication";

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

	public static final String EXCEPTION_ISSUE_ELEMENT_IMPORTANCE = "importance";
	public static final String EXCEPTION_ISSUE_ELEMENT_DUE_DATE = "due date";
	public static final String EXCEPTION_ISSUE_ELEMENT_STATUS = "status";
	public static final String EXCEPTION_ISSUE_ELEMENT_WORKFLOW_NAME = "workflow name";

	public static final String EXCEPTION_TYPE_INTERNAL_SERVER_ERROR = "INTERNAL_SERVER_ERROR";
	public static final String EXCEPTION_TYPE_FORBIDDEN = "FORBIDDEN";
	public static final String EXCEPTION_TYPE_METHOD_NOT_ALLOWED = "METHOD_NOT_ALLOWED";
	public static final String EXCEPTION_TYPE_NOT_FOUND = "NOT_FOUND";
	public static final String EXCEPTION_TYPE_BAD_REQUEST = "BAD_REQUEST";

	public static final String EXCPETION_AREA_GROUP = "GROUP";
	public static final String EXCPETION_AREA_TOPIC = "TOPIC";
	public static final String EXCPETION_AREA_NEW_ISSUE = "NEW_ISSUE";
	public static final String EXCPETION_AREA_NEW_ISSUE_WORKFLOW = "NEW_ISSUE_WORKFLOW";
	public static final String EXCPETION_AREA_UPDATE_ISSUE_WORKFLOW = "UPDATE_ISSUE_WORKFLOW";
	public static final String EXCPETION_AREA_UPDATE_ISSUE = "UPDATE_ISSUE";
	public static final String EXCPETION_AREA_WORKFLOW = "WORKFLOW";
	public static final String EXCPETION_AREA_APPLICATION = "APPLICATION";
	public static final String EXCPETION_AREA_SUBJECT_AREA = "SUBJECT_AREA";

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
	 * A null includeReadOnly throws on unboxing. True adds ViewApplication to the two write
	 * capabilities.
	 */
	private List<String> getCapabilities(Boolean includeReadOnly) throws Exception {
		List<String> capabilities = new ArrayList<String>();
		capabilities.add(CAPABILITY_ISSUE_ADMINISTRATION);
		capabilities.add(CAPABILITY_ISSUE_MANAGEMENT);
		
		if(includeReadOnly)
			capabilities.add(CAPABILITY_VIEW_APPLICATION);
		
		return capabilities;
	}
	
	private Map<String, String> getRemedationUsers(Boolean includeReadOnly) throws Exception {
		return userInfoService.getCapableUsers(getCapabilities(includeReadOnly));
	}

	public List<RemediationUser> getRemediationOwners(String locale) throws Exception {
		List<RemediationUser> owners = new ArrayList<RemediationUser>();

		for (Map.Entry<String, String> user : getRemedationUsers(true).entrySet()) {
			RemediationUser owner = new RemediationUser();
			
			User userDetail = identityInformationService.getUser(user.getKey());
			owner.name = user.getKey();
			owner.displayName = user.getValue();

			// A missing or empty display name falls back to the login name.
			if (user.getValue() == null || user.getValue().isEmpty()) owner.displayName = owner.name;
			if (userDetail != null && userDetail.getTitle() != null)
				owner.title = userDetail.getTitle();
			else {
				owner.title = "";
				Logger.getLogger(getClass()).log(Level.DEBUG, "Unable to retreive user details from identityInformationService for " + user.getKey(), null);
			}
			// The cache keeps the first object stored for a name, and later calls refresh only its
			// displayName. The title is never updated, and the returned list holds fresh objects,
			// not the cached ones.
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

	public RemediationUser getRemediationOwner(String username) throws Exception {
		RemediationUser owner = new RemediationUser();

		// Null is tested first so that equals and isEmpty are never called on null. A null, empty
		// or "(unassigned)" name maps to the "unassigned" placeholder.
		if (username == null || username.equals("(unassigned)") || username.isEmpty()) {
			owner.name = "unassigned";
			owner.displayName = "(unassigned)";
		} else {
			// Only getRemediationOwners fills the cache, so before that runs, every named user
			// resolves to "(unknown)".
			owner = _owners.containsKey(username) ? _owners.get(username) : new RemediationUser();
			if (owner.name == null) {
				owner.name = username;
				owner.displayName = "(unknown)";
			}
		}

		return owner;
	}

	/**
	 * Returns true when the user is absent from the map of users holding administration or
	 * management capability.
	 */
	public Boolean hasViewOnlyCapability(String username) throws Exception {
		Map<String, String> users = getRemedationUsers(false);
		return !users.containsKey(username);
	}

	/**
	 * Returns true when the user is absent from the map of users holding any of the three
	 * capabilities.
	 */
	public Boolean hasRemediationCapabilities(String username) throws Exception {
		Map<String, String> users = getRemedationUsers(true);
		return !users.containsKey(username);
	}

	public RemediationPermission getUserSubjectAreaPermission(String username, int subjectAreaId) throws Exception {

		MapSqlParameterSource parameters = new MapSqlParameterSource();

		parameters.addValue("subjectAreaId", subjectAreaId);
		String sql = "SELECT * FROM sas_rem_subject_area_permissions WHERE subject_area_id = :subjectAreaId";

		List<Map<String, Object>> itemRows = getJdbcTemplate().queryForList(sql, parameters);

		// Any row for this subject area means access is restricted to the listed names. A subject
		// area with no rows grants everyone full, writable access.
		Boolean subjectAreaHasPermissions = (itemRows != null && itemRows.size() > 0);

		Boolean readonly = false;
		String name = null;

		for (Map<String,Object> itemRow : itemRows) {
			// The username is compared first, so a null username throws here. Only the first row
			// matching the name is used.
			if (!username.equals((String)itemRow.get("name"))) continue;

			name = (String)itemRow.get("name");
			readonly = (Boolean)itemRow.get("read_only");
			break;
		}

		RemediationPermission permission = new RemediationPermission();
		permission.name = username;

		// A restricted subject area with no row for this user yields no permission and read-only.
		if (subjectAreaHasPermissions && name == null) {
			permission.hasPermission = false;
			permission.readOnly = true;
		} else {
			permission.hasPermission = true;
			permission.readOnly = readonly;
		}

		return permission;
	}

	public RemediationUser getCurrentUser(String name, String locale) throws Exception {
		RemediationUser u = new RemediationUser();

		// Only the first entry matching the name is used. A name that holds no capability returns
		// a user whose fields are all unset.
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

			List<String> groupList = new ArrayList<String>();
			Set<Group> groups = identityInformationService.getGroupsForUser(user.getKey());
			// A group with a null display name would throw on trim.
			for (Group group : groups)
				groupList.add(group.getDisplayName().trim());

			u.groups = groupList;
			break;
		}

		return u;
	}

	public RemediationMetadata getRemediationMetadata(Map<String, Object> inputs) throws Throwable {
		String name = inputs.containsKey("name") ? (String)inputs.get("name") : "";
		String locale = inputs.containsKey("locale") ? (String)inputs.get("locale") : "";
		// The numeric and boolean inputs must already be Integer and Boolean objects, or the cast
		// throws. Defaults are start 0, limit 500, and both flags true.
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

		// Without a filter, issueInputs gets no "filter" key, and only the empty filterMap is
		// added later for getFilterItems.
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
		metadata.issues = getIssues(issueInputs);
		// Items are deduplicated by id and keep the order in which their issues first appear. For
		// example, issues under items 7, 3, 7 give items 7, 3. Issues with no parent item are
		// skipped.
		for (RemediationIssue issue : metadata.issues) {
			RemediationItem item = (RemediationItem)issue.getParent();
			if (item != null) {
				if(!itemIdList.contains(item.getId())) {
					metadata.items.add(item);
					itemIdList.add(item.getId());
				}
			}
		}

		List<Integer> packageIdList = new ArrayList<Integer>();
		metadata.packages = new ArrayList<RemediationTask>();
		// Packages are deduplicated the same way from the parents of the collected items.
		for (RemediationItem item : metadata.items) {
			RemediationTask task = (RemediationTask)item.getParent();
			if (task != null) {
				if(!packageIdList.contains(task.getId())) {
					metadata.packages.add(task);
					packageIdList.add(task.getId());
				}
			}
		}

		// This is put again so that getFilterItems always finds a filterMap, even when no filter
		// was given.
		issueInputs.put("filterMap", filterMap);
		metadata.filterItems = getFilterItems(issueInputs);

		return metadata;
	}
}
