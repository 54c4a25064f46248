package com.ralnoro.dm.remediation.server;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.commands.remediation.DeleteRemediationTaskCommand;
import com.ralnoro.dm.commands.remediation.GetCurrentUserCommand;
import com.ralnoro.dm.commands.remediation.GetRemediationApplicationCommand;
import com.ralnoro.dm.commands.remediation.GetRemediationIssueInterfaceCommand;
import com.ralnoro.dm.commands.remediation.GetRemediationIssueListCommand;
import com.ralnoro.dm.commands.remediation.GetRemediationIssueTypeWorkflowsCommand;
import com.ralnoro.dm.commands.remediation.GetRemediationIssueTypesCommand;
import com.ralnoro.dm.commands.remediation.GetRemediationItemCommand;
import com.ralnoro.dm.commands.remediation.GetRemediationOwnersCommand;
import com.ralnoro.dm.commands.remediation.GetRemediationPackagesCommand;
import com.ralnoro.dm.commands.remediation.GetRemediationPortletListCommand;
import com.ralnoro.dm.commands.remediation.GetRemediationPortletSummaryCommand;
import com.ralnoro.dm.commands.remediation.GetRemediationSubjectAreasCommand;
import com.ralnoro.dm.commands.remediation.GetRemediationTaskCommand;
import com.ralnoro.dm.commands.remediation.GetRemediationTaskListCommand;
import com.ralnoro.dm.commands.remediation.SaveRemediationIssueInterfaceCommand;
import com.ralnoro.dm.commands.remediation.UpdateRemediationApplicationCommand;
import com.ralnoro.dm.commands.remediation.UpdateRemediationIssueElementCommand;
import com.ralnoro.dm.commands.remediation.UpdateRemediationItemIssuesCommand;
import com.ralnoro.dm.commands.remediation.UpdateRemediationTaskIssuesCommand;
import com.ralnoro.dm.commands.workflow.CreateWorkflowCommand;
import com.ralnoro.dm.commands.workflow.GetTaskStateCommand;
import com.ralnoro.dm.commands.workflow.GetWorkListCommand;
import com.ralnoro.dm.commands.workflow.GetWorkflowDefinitionsCommand;
import com.ralnoro.dm.commands.workflow.PerformTaskTransitionCommand;
import com.ralnoro.dm.commands.workflow.StartWorkflowCommand;
import com.ralnoro.dm.common.server.AbstractRemotingService;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.remediation.model.RemediationApplication;
import com.ralnoro.dm.remediation.model.RemediationIssue;
import com.ralnoro.dm.remediation.model.RemediationItem;
import com.ralnoro.dm.remediation.model.RemediationMetadata;
import com.ralnoro.dm.remediation.model.RemediationSummaryItem;
import com.ralnoro.dm.remediation.model.RemediationTask;
import com.ralnoro.dm.remediation.model.RemediationUser;
import com.ralnoro.dm.services.common.exception.RemotableException;
import com.ralnoro.dm.workflow.model.DataObjectImpl;
import com.ralnoro.dm.workflow.model.TransitionOperation;
import com.ralnoro.dm.workflow.model.WorkListDetails;
import com.ralnoro.dm.workflow.model.WorkflowCreateResult;
import com.ralnoro.workflow.framework.client.DataFormatException;
import com.ralnoro.workflow.framework.client.ProcessDefinitionInfo;

import flex.messaging.FlexContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The RemediationService provides an entry point for creating and remediating and managing remediation objects
 * and their workflows.
 *
 */
public class RemediationService extends AbstractRemotingService {

	private static final String SESSION_PRINCIPAL = "session.principal";

	/**
	 * Gets the session principal, resolving it from the security context on first use
	 * @return principal
	 */
	protected DfxPrincipal getUser() {

		// get session
		HttpSession session = FlexContext.getHttpRequest().getSession(true);
		// The principal is cached per HTTP session, so the security context is read only once per
		// session; later changes to the authenticated user are not seen until the session ends.
		DfxPrincipal user = (DfxPrincipal) session.getAttribute(SESSION_PRINCIPAL);

		// First call in a session: build the principal from the authenticated user and store it
		// before returning.
		if ( null == user) {

			// get principal and username from security context
			try {

				SecurityContext securityContext = SecurityContextHolder.getContext();
				// Any failure here, including no authentication in the context or a principal that
				// is not a UserDetails, lands in the catch below and is rethrown as a
				// RemotableException.
				UserDetails userDetails = (UserDetails)securityContext.getAuthentication().getPrincipal();
				user = new DfxPrincipal();
				user.setUsername(userDetails.getUsername());
				 
				Logger.getLogger(getClass()).log(Level.DEBUG, "Retrieved user id '" + userDetails.getUsername() + "' from the security context");
				// Stored only after the username is set, so a failed lookup never leaves a partial
				// principal in the session.
				session.setAttribute(SESSION_PRINCIPAL, user);
				return user;
				
			} catch (Exception t) {
				
				Logger.getLogger(getClass()).log(Level.ERROR, t);

				// Only the message crosses to the client; the full exception is logged just above.
				throw new RemotableException(t.getMessage());
			}
		}

		return user;
	}

	
	/**
	 * @return Spring Application WebApplicationContext 
	 */
	protected WebApplicationContext getWebAppContext() {
		 return WebApplicationContextUtils.getWebApplicationContext(FlexContext.getServletContext());	
	}
	
	
	/**
	 * Gets metadata required for initializing the Remediation manager application
	 * @return 	RemediationMetadata
	 */
	public RemediationMetadata getRemediationMetadata() throws CommandException
	{
		Logger.getLogger(getClass()).log(Level.DEBUG, "RemediationMetadata.getRemediationMetadata start");

		RemediationMetadata result = new RemediationMetadata();
		// Each part runs its own command with the same session principal. Passing null asks for
		// applications without a name filter.
		result.currentUser = getCurrentUser();
		result.remediationUsers = getRemediationOwners();
		result.remediationApplications = getRemediationApplication(null);
		result.workflowDefinitions = getWorkflowDefinitions();
		
		Logger.getLogger(getClass()).log(Level.DEBUG, "RemediationMetadata.getRemediationMetadata results=" + result);
		
		return result;	
	}
	
	/**
	 * Gets the list of remediation users (remediation owners)
	 * @return 	List of RemediationUsers
	 */
	public List<RemediationUser> getRemediationOwners() throws CommandException
	{
		
		GetRemediationOwnersCommand command = (GetRemediationOwnersCommand)getCommand("getRemediationOwnersCommand");

		command.execute(getUser());

		return command.getResults();	
	}
	
	
	/**
	 * Gets the current user and metadata about that user.
	 * @return 	RemediationUser
	 */
	public RemediationUser getCurrentUser() throws CommandException
	{
		
		GetCurrentUserCommand command = (GetCurrentUserCommand)getCommand("getCurrentUserCommand");

		command.execute(getUser());

		return command.getResults();	
	}

	/**
	 * Gets the remediation task by id.
	 * @param taskId
	 * @return remediation task
	 */
	public RemediationTask getRemediationTask(int taskId) throws CommandException
	{

		GetRemediationTaskCommand command = (GetRemediationTaskCommand)getCommand("getRemediationTaskCommand");

		command.execute(getUser(), taskId);

		return command.getResults();	

	}

	/**
	 * Gets the remediation item by id and populates all its issues.
	 * @param itemId
	 * @return remediation item
	 */
	public RemediationItem getRemediationItem(int itemId) throws CommandException
	{
    
		GetRemediationItemCommand command = (GetRemediationItemCommand)getCommand("getRemediationItemCommand");

		Map<String, Object> inputs = new HashMap<String, Object>();
		inputs.put("itemId", itemId);
		inputs.put("includeIssues", true);

		command.execute(getUser(), inputs);

		// Only the first result is returned; an empty result list throws
		// IndexOutOfBoundsException.
		return command.getResults().get(0);
	}

	/**
	 * Gets a remediation queue.
	 * @return list of remediation packages
	 */
	public List<RemediationTask> getRemediationQueue(Map<String, Object> filter, int limit) throws CommandException
	{
    
		Map<String, Object> inputs = new HashMap<String, Object>();	
        // The filter argument is not passed on; only paging from the first row, up to the given
        // limit, reaches the command.
        inputs.put("start", 0);
        inputs.put("limit", limit);
 		
		GetRemediationPackagesCommand command = (GetRemediationPackagesCommand)getCommand("getRemediationPackagesCommand");
 		
		command.execute(getUser(), inputs);
 		
		return command.getResults();
 	}

	/**
	 * Gets all remediation items from repository
	 * @return List<RemediationItem> of items
	 */
	public List<RemediationItem> getRemediationItems() throws CommandException
	{
    
		GetRemediationItemCommand command = (GetRemediationItemCommand)getCommand("getRemediationItemCommand");

		Map<String, Object> inputs = new HashMap<String, Object>();
		// -1 for both ids together with start 0 and an unbounded limit asks the command for every
		// item, without issues.
		inputs.put("packageId", -1);
		inputs.put("itemId", -1);
		inputs.put("includeIssues", false);
		inputs.put("start", 0);
		inputs.put("limit", Integer.MAX_VALUE);

		command.execute(getUser(), inputs);

		return command.getResults();
	}

	/**
	 * Gets all remediation issues from repository
	 * @return List<RemediationIssue> of issues
	 */
	public List<RemediationIssue> getRemediationIssues() throws CommandException
	{
    
		GetRemediationIssueListCommand command = (GetRemediationIssueListCommand)getCommand("getRemediationIssueListCommand");

		command.execute(getUser(), new HashMap<String, Object>());

		return command.getResults();
	}

	
	
	/**
	 * Deletes remediation task from the repository
	 * @param taskId
	 */
	public void deleteRemediationTask(int taskId) throws CommandException
	{
		DeleteRemediationTaskCommand command = (DeleteRemediationTaskCommand)getCommand("deleteRemediationTaskCommand");

		command.execute(getUser(), taskId);

		return;	
	}
 
	/**
	 * Updates the given issues of the task with the new value of the specified element
	 * @param taskId
	 * @param element
	 * @param newValue
	 */
	public RemediationMetadata updateRemediationTaskIssues(int taskId, String element, String newValue, String modifiedBy, List<Number> issuesIds) 
			throws CommandException
	{
		// Numbers arriving from the client may be any numeric type, so they are narrowed to
		// Integer; fractional values are truncated by intValue(). A null or empty list becomes an
		// empty list, never null.
		List<Integer> convertedIssuesIds = new ArrayList<Integer>();
		if (null != issuesIds && issuesIds.size() > 0) {
			for (Number issueId : issuesIds) {
				convertedIssuesIds.add(new Integer(issueId.intValue()));
			}
		}
		UpdateRemediationTaskIssuesCommand command = 
				(UpdateRemediationTaskIssuesCommand)getCommand("updateRemediationTaskIssuesCommand");

		command.execute(getUser(), taskId, element, newValue, modifiedBy, convertedIssuesIds);

		return command.getResults();	
	}
 
	/**
	 * Updates all task issues related to the item with the new values of specified fields 
	 * @param taskId
	 * @param element
	 * @param newValue
	 */
	public RemediationMetadata updateRemediationItemIssues(int taskId, String element, String newValue, String modifiedBy, List<Number> issuesIds) 
			throws CommandException
	{
		// Same Number to Integer narrowing as for task issues; null or empty gives an empty list.
		List<Integer> convertedIssuesIds = new ArrayList<Integer>();
		if (null != issuesIds && issuesIds.size() > 0) {
			for (Number issueId : issuesIds) {
				convertedIssuesIds.add(new Integer(issueId.intValue()));
			}
		}
		UpdateRemediationItemIssuesCommand command = 
				(UpdateRemediationItemIssuesCommand)getCommand("updateRemediationItemIssuesCommand");

		command.execute(getUser(), taskId, element, newValue, modifiedBy, convertedIssuesIds);

		return command.getResults();	
	}

	/**
	 * 
	 * updateRemediationIssue
	 * @param issueId, element, newValue, modifiedBy
	 * @return Map<String, Object>
	 */
	public Map<String, Object> updateRemediationIssue(int issueId, String element, String newValue, String modifiedBy) 
			throws CommandException
	{
		UpdateRemediationIssueElementCommand command = 
				(UpdateRemediationIssueElementCommand)getCommand("updateRemediationIssueElementCommand");

		command.execute(getUser(), issueId, element, newValue, modifiedBy);
 

		Map<String, Object> result = new HashMap<String, Object>();
		
		RemediationMetadata metadata = command.getResults();
		
		// A zero or missing issue count means the update touched nothing; the client then gets
		// "modified" set to null. With a positive count the issue, item and task are returned,
		// with empty placeholder objects when the item or package list is empty.
		if (null != metadata.issueCount && metadata.issueCount.intValue() > 0) {
			if (null != metadata.issues && metadata.issues.size() > 0) {
				RemediationIssue issue = metadata.issues.get(0);
				result.put("modified", issue.getModifiedDate());
				result.put("issue", issue);
				result.put("item", (null != metadata.items && metadata.items.size() > 0) ? metadata.items.get(0) : new RemediationItem());
				result.put("task", (null != metadata.packages && metadata.packages.size() > 0) ? metadata.packages.get(0) : new RemediationTask());
			}
		} else {
 			result.put("modified", null);
		}
 		// The issue id is always echoed back so the client can match the response to its request.
 		result.put("issueId", issueId);
		return result;	
	}
	


	/**
	 * Returns the portlet list, limited to the given number of entries
	 * @param limit
	 * @return List<Map<String, Object>>
	 */
	public List<Map<String, Object>> getPortletList(int limit) throws CommandException
	{
    
		GetRemediationPortletListCommand command = (GetRemediationPortletListCommand)getCommand("getRemediationPortletListCommand");
 		
		command.execute(getUser(), limit);
 		
		return command.getResults();
 	
	}
	
	/**
	 * Returns interface for an issue.
	 * @param url
	 * @return Map<String, String>
	 */
	public Map<String, String> getRemediationIssueInterface(String url) throws CommandException
	{
    
		GetRemediationIssueInterfaceCommand command = (GetRemediationIssueInterfaceCommand)getCommand("getRemediationIssueInterfaceCommand");
 		
		command.execute(getUser(), url);
 		
		return command.getResults();
		
 	}	
	
	/**
	 * Saves issue interface definition to the repository 
	 * @param url
	 * @param data
	 * @return
	 */
	public boolean saveRemediationIssueInterface(String url, Map<String, String> data) throws CommandException
	{
    
		SaveRemediationIssueInterfaceCommand command = (SaveRemediationIssueInterfaceCommand)getCommand("saveRemediationIssueInterfaceCommand");
 		
		command.execute(getUser(), url, data);
		
		return command.getResults();
		
 	}	
	
	/**
	 * Gets the list of applications in the repository
	 * @return List<RemediationApplication>
	 */
	public List<RemediationApplication> getRemediationApplication(String name) throws CommandException
 	{
		
		GetRemediationApplicationCommand command = (GetRemediationApplicationCommand)getCommand("getRemediationApplicationCommand");

		command.execute(getUser(), name);

		return command.getResults();	
	}
	
	/**
	 * Saves application in the repository.
	 *  
	 * @param application
	 * @return long
	 */
	public long updateRemediationApplication(RemediationApplication application) throws CommandException
 	{
		
		UpdateRemediationApplicationCommand command = (UpdateRemediationApplicationCommand)getCommand("updateRemediationApplicationCommand");

		command.execute(getUser(), application);

		return command.getResults();	
	}

	public RemediationMetadata getQueueMetadata(Map<String, Object> filter, int issueLimit, boolean showNewIssuesFirst, boolean hideClosedRejectedIssues) 
			throws CommandException
 	{
		//store parameters to a map
		Map<String, Object> inputs = new HashMap<String, Object>();
		
		inputs.put("filter", filter);
		inputs.put("issueLimit", issueLimit);
		inputs.put("showNewIssuesFirst", showNewIssuesFirst);
		inputs.put("hideClosedRejectedIssues", hideClosedRejectedIssues);
		
		GetRemediationTaskListCommand command = (GetRemediationTaskListCommand)getCommand("getRemediationTaskListCommand");
 		
		command.execute(getUser(), inputs);
 		
		return command.getResults();
		
	}
	
	public List<RemediationIssue> getRemediationIssueList(List<Number> issuesIds) 
			throws CommandException
 	{
		//convert Number type into Integer
		List<Integer> convertedIssuesIds = new ArrayList<Integer>();
			
		// Same narrowing as above; an empty list is passed to the command when no ids are given.
		if (null != issuesIds && issuesIds.size() > 0) {
			for (Number issueId : issuesIds) {
				convertedIssuesIds.add(new Integer(issueId.intValue()));
			}
		}
		GetRemediationIssueListCommand command = (GetRemediationIssueListCommand)getCommand("getRemediationIssueListCommand");
		//store parameters to a map
		Map<String, Object> inputs = new HashMap<String, Object>();
		inputs.put("issuesIds", convertedIssuesIds);
		
		command.execute(getUser(), inputs);

		return command.getResults();
		
	}
	
	/**
	 * Starts the selected workflow
	 * @param id
	 *          Process definition id
	 * @param newWorkflowTitle 
	 *          New workflow title
	 * @param taskData
	 *          List of data values taken from user interface 
	 * @return Process instance id for starter workflow
	 */
	public WorkflowCreateResult startWorkflow(String id, String newWorkflowTitle, Map<String, Object> taskData, int issueId) throws CommandException {
		
		Map<String, Object> dataObjects = new HashMap<String, Object>();
		
		for (Map.Entry<String, Object> entry : taskData.entrySet()) {
			try {
				DataObjectImpl dataObject = new DataObjectImpl();
				// Each value must already be a DataObjectImpl, otherwise a ClassCastException
				// escapes this loop; only DataFormatException is caught.
				dataObject = (DataObjectImpl) entry.getValue();
				// DATE and NUMBER values are sent as typed values keyed by schema; every other
				// type falls back to text. Entries with the same schema overwrite one another.
				if (dataObject.getType().name().equals("DATE"))
					dataObjects.put(dataObject.getSchema(), dataObject.getDate());
				else if (dataObject.getType().name().equals("NUMBER"))
					dataObjects.put(dataObject.getSchema(), dataObject.getNumber());
				else
					dataObjects.put(dataObject.getSchema(), dataObject.getText());
			}
			catch (DataFormatException e) {
				// A value that cannot be read in its declared format is skipped, so the workflow
				// still starts without it.
				e.printStackTrace();
			}
		}
		
		// Workflow commands are looked up by class rather than by bean name, so exactly one bean
		// of that type must be defined.
		StartWorkflowCommand command = (StartWorkflowCommand)getWebAppContext().getBean(StartWorkflowCommand.class);	
		command.execute(getUser(), id, newWorkflowTitle, dataObjects);
		
		WorkflowCreateResult result = new WorkflowCreateResult();
		result.id = command.getResults();
		// The issue id is not passed to the command; it is only echoed in the result for the
		// caller.
		result.issueId = issueId;
		
		return result;
	}
	
	/**
	 * Gets list of process definitions
	 * @return List of process definitions
	 */
	public List<ProcessDefinitionInfo> getWorkflowDefinitions() throws CommandException {
	  
	    GetWorkflowDefinitionsCommand command = (GetWorkflowDefinitionsCommand)getWebAppContext().getBean(GetWorkflowDefinitionsCommand.class);
		command.execute(getUser());
		
		return command.getResults();
	 }
	
	/**
	 * Gets list of subject areas that are associated with the selected remediation application
	 * @param applicationId
	 *          ID of selected remediation application
	 * @return List of subject areas
	 */
	public List<Map<String, Object>> getRemediationSubjectAreas(int applicationId) throws CommandException {
		
		GetRemediationSubjectAreasCommand command = (GetRemediationSubjectAreasCommand)getWebAppContext().getBean(GetRemediationSubjectAreasCommand.class);
		command.execute(getUser(), applicationId);
		
		return command.getResults();	
	}
	
	/**
	 * Gets list of issue types that are associated with the selected remediation application
	 * @param applicationId
	 *          ID of selected remediation application
	 * @return List of issue types
	 */
	public List<Map<String, Object>> getRemediationIssueTypes(int applicationId) throws CommandException {
		
		GetRemediationIssueTypesCommand command = (GetRemediationIssueTypesCommand)getWebAppContext().getBean(GetRemediationIssueTypesCommand.class);
		command.execute(getUser(), applicationId);

		return command.getResults();	
	}
	/**
	 * Gets list of workflows that are associated with the selected issue type
	 * @param issueTypeId
	 *          ID of selected remediation issue type
	 * @return List of workflows
	 */
	public List<Map<String, Object>> getRemediationIssueTypeWorkflows(int issueTypeId) throws CommandException {
		
		GetRemediationIssueTypeWorkflowsCommand command = (GetRemediationIssueTypeWorkflowsCommand)getWebAppContext().getBean(GetRemediationIssueTypeWorkflowsCommand.class);
		command.execute(getUser(), issueTypeId);
		 
		return command.getResults();
	}
	
	/**
	 * Gets list of work details by passed workflow ID's
	 * @param id_list
	 *          List of workflow ID's that user wants to get details
	 * @return List of work details
	 */
	public List<WorkListDetails> getWorkList(List<String> id_list) throws CommandException {
		GetWorkListCommand command = (GetWorkListCommand)getWebAppContext().getBean(GetWorkListCommand.class);
		command.execute(getUser(), id_list);
		
		return command.getResults();
	}
	
	/**
	 * Process tasks transitions
	 * @param transitionOps
	 *          List of tasks transition operations 
	 */
	public void performTaskTransition(List<TransitionOperation> transitionOps) throws CommandException {
		PerformTaskTransitionCommand command = (PerformTaskTransitionCommand)getWebAppContext().getBean(PerformTaskTransitionCommand.class);		
		command.execute(getUser(), transitionOps);
	}
	
	
	
	/**
	 * Gets state for input task
	 * @param taskId
	 *          Task ID
	 * @return State for passed task
	 */
	public String getTaskState(String taskId) throws CommandException {
		GetTaskStateCommand command = (GetTaskStateCommand)getWebAppContext().getBean(GetTaskStateCommand.class);
		command.execute(getUser(), taskId);
		
		return command.getResults();
	}
	
	
	

	
	/**
	 * Creates a workflow based on user choice
	 * @param name
	 * @param title 
	 * @param issueId
	 * @param currentUserName
	 * @return Process instance id for created workflow
	 */
	public WorkflowCreateResult createWorkflow(String name, String title, Integer issueId, String currentUserName) throws Exception
	{
		WorkflowCreateResult result = new WorkflowCreateResult();
		
		// The issue id alone drives the lookup; with package and item passed as 0,
		// getRemediationObjects fills them in from the issue and then from the item.
		RemediationMetadata metadata = getRemediationObjects(0, 0, issueId);
		//Check the workflow creation criteria: 
		//1. Issue status is Open
		//2. Issue status is In Progress and owned by the current user
		if (metadata.issues.size() > 0)
		{
			RemediationIssue issue = metadata.issues.get(0);
			result.issueId = issue.getId();
			
			RemediationUser currentUser = getCurrentUser();
			
			// The status strings are compared exactly and case sensitively; getAssignee() must not
			// be null for an "inProgress" issue or this throws.
			if (issue.getStatus().equals("open") || 
					(issue.getStatus().equals("inProgress") && null != currentUser && issue.getAssignee().name.equals(currentUser.name)) )
			{
				CreateWorkflowCommand command = (CreateWorkflowCommand)getWebAppContext().getBean(CreateWorkflowCommand.class);
			    command.execute(getUser(), name, title, issueId);
				
			    // On success the command's own result is returned, not the local one, so issueId
			    // set above is not carried over by this method.
			    return command.getResults();
			}
			
		}
		// Also reached when the issue id matched nothing; then issueId is left unset.
		return result;
			
	}
	/**
	 * Gets details about remediation items.
	 * If package id is passed it takes preference over item or 
	 * issue, If no package but item is passed it takes preference
	 * over issue. 
	 * @param packageId
	 *          Task (package) id
	 * @param itemId 
	 *          Remediation Item id
	 * @param issueId 
	 *          Remediation Issue id
	 * @return RemediationMetadata object with all values returned
	 */
	public RemediationMetadata getRemediationObjects(int packageId, int itemId, int issueId) throws Exception
	{
		RemediationMetadata result = new RemediationMetadata();
	
		//populate issue, item, package
		List<RemediationIssue> issues = new ArrayList<RemediationIssue>();
		// Ids of 0 or below mean "not given". Resolution runs issue, then item, then package,
		// because each step may fill in the next id: an issue supplies its item id, and that item
		// supplies its task id. Reordering these blocks would stop that chain.
		if (issueId > 0)
		{
			List<Number> issuesIdList = new ArrayList<Number>();
			issuesIdList.add(issueId);
			issues = getRemediationIssueList(issuesIdList);
			if (issues.size() > 0) {
				RemediationIssue issue = issues.get(0);
				
				// An explicit item id takes preference over the one recorded on the issue.
				if (itemId == 0) {
				    itemId = issue.getRemediationItemId();
				}
			}
		}
		List<RemediationItem> items = new ArrayList<RemediationItem>();
		if (itemId > 0) {
			RemediationItem item = getRemediationItem(itemId);
			items.add(item);
			// An explicit package id takes preference over the one recorded on the item.
			if (packageId == 0) {
				packageId = item.getRemediationTaskId();
			}
		}
		
		List<RemediationTask> packages = new ArrayList<RemediationTask>();
		if (packageId > 0) {
			packages.add(getRemediationTask(packageId));
		}
		
		result.packages = packages;
		result.items = items;
		result.issues = issues;
		
		return result;

	}
	/**
	 * Returns the list of summary objects for every application,
	 * type and subject area
	 * @param currentUserOnly
	 *          show only current user dependents, or all
	 *          results in repository
	 * @return List<RemediationSummaryItem> 
	 */
	public List<RemediationSummaryItem> getPortletSummaryItems(Boolean currentUserOnly) throws CommandException {
		GetRemediationPortletSummaryCommand command = (GetRemediationPortletSummaryCommand)getCommand("getRemediationPortletSummaryCommand");

	    command.execute(getUser(), currentUserOnly);

		return command.getResults();
		
	}
	
	/**
	 * getCommand
	 * @param commandName
	 * @return AbstractCommand
	 */
	private AbstractCommand getCommand(String commandName) {
		
		AbstractCommand cmd = null;

		try
		{
			// Failures to find or create the bean are logged with the command name and rethrown
			// unchanged. The bean must be an AbstractCommand; callers then cast it to the concrete
			// command type.
			cmd = (AbstractCommand)getWebAppContext().getBean(commandName);
		}
		catch (BeansException th)
		{				
			Logger.getLogger(getClass()).log(Level.ERROR, "Unable to get Command '" + commandName + "';", th);
			throw th;
		}
		
		return cmd;
	}

	
}
