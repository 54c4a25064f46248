/*
 * Calls the Data Remediation REST service for an MDM user to read applications, topics, groups,
 * workflows and issues, and to change issue and task state. Each REST call builds a fresh
 * RestTemplate through configureRestTemplate, which adds an HTTP Basic Authorization header from
 * the caller's principal. Each call also resolves the base URL anew through getRemediationRestUrl,
 * which looks up the registration in the configuration service by name prefix. Issue changes go
 * through updateRemediationIssue, which PUTs the whole issue and then GETs it back, so the
 * returned objects are the server's copies. The batch methods skip issues in states they cannot
 * act on and log each failure instead of stopping the batch.
 */
package com.ralnoro.dm.dao.mdm;

import com.ralnoro.dm.mdm.model.RemediationTaskSummary;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.model.util.StringUtils;
import com.ralnoro.dm.remediation.model.RemediationApplication;
import com.ralnoro.dm.remediation.model.RemediationGroups;
import com.ralnoro.dm.remediation.model.RemediationIssue;
import com.ralnoro.dm.remediation.model.RemediationIssueType;
import com.ralnoro.dm.remediation.model.RemediationItem;
import com.ralnoro.dm.remediation.model.RemediationTask;
import com.ralnoro.dm.remediation.model.RemediationTopics;
import com.ralnoro.dm.remediation.model.RemediationUser;
import com.ralnoro.dm.remediation.model.RemediationWorkflow;
import com.ralnoro.framework.commons.holders.ClientApplicationNameHolder;
import com.ralnoro.svcs.config.client.ApplicationRegistration;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.userinfo.client.UserInfoServiceInterface;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.support.HttpRequestWrapper;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class DataRemediationDAO {

	/**
	 * Name prefix used to find the remediation application's registration, both for the REST base
	 * URL and for the user capability lookup.
	 */
	private static final String SAS_DATA_REMEDIATION_PREFIX = "Data Remediation";
	/**
	 * Sent as the application value, in the path or as a query parameter, of the remediation REST
	 * calls.
	 */
	private static final String SAS_MDM_PREFIX = "SAS MDM";

	/**
	 * Source of the users who hold the capabilities listed by getCapabilities.
	 */
	@Autowired
	private UserInfoServiceInterface userInfoService;

	/**
	 * Supplies registered application names and their registrations; the REST base URL and the
	 * console URL are resolved through it on every call.
	 */
	@Autowired
	private ConfigurationServiceInterface configurationService;

	/**
	 * Fetches the remediation application record by a fixed name written into the path;
	 * getWorkflowsForIssue reads the same resource with the name passed as a template variable.
	 */
	public RemediationApplication getApplication(DfxPrincipal user) throws RestClientException {
		RemediationApplication result = configureRestTemplate(user).getForObject(getRemediationRestUrl() + "/applications/SAS MDM", RemediationApplication.class);
		return result;
	}

	public List<RemediationItem> getItem(DfxPrincipal user, String subjectArea, String key) throws RestClientException {
		List<RemediationItem> topics = Collections.emptyList();

		// A 404 means no topics exist for the key and leaves the empty list; any other client
		// error is rethrown, and server errors are not caught here.
		try {
			RemediationTopics items = configureRestTemplate(user).getForObject(getRemediationRestUrl() + "/topics?application={application}&subjectArea={subjectArea}&appKey={key}", RemediationTopics.class, SAS_MDM_PREFIX, subjectArea, key);
			// A null response body also yields the empty list.
			if (null != items) {
				topics = items.getTopics();
			}
		} catch (HttpClientErrorException rce) {
			if (404 != rce.getStatusCode().value()) {
				throw rce; // throw back to caller
			}
		}

		return topics;
	}

	/**
	 * Finds the issue type whose name matches issueType ignoring case and returns its workflow
	 * names in the server's order. Only the first match is used, and with no match the list is
	 * empty.
	 */
	public List<String> getWorkflowsForIssue(DfxPrincipal user, String subjectArea, String issueType) throws RestClientException {
		List<String> workflowNames = new ArrayList<String>();

		RemediationApplication app = configureRestTemplate(user).getForObject(getRemediationRestUrl() + "/applications/{application}", RemediationApplication.class, SAS_MDM_PREFIX);
		for (RemediationIssueType remediationType : app.issueTypes) {
			if (issueType.equalsIgnoreCase(remediationType.name)) {
				for (RemediationWorkflow workflowTemplate : remediationType.workflows) {
					workflowNames.add(workflowTemplate.name);
				}

				return workflowNames;
			}
		}

		return workflowNames;
	}

	/**
	 * The transitions resource body is read as an untyped Map, hence the unchecked warning.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, String> getWorkflowState(DfxPrincipal user, String workflowId) throws RestClientException {
		return configureRestTemplate(user).getForObject(getRemediationRestUrl() + "/workflows/{workflowId}/transitions", Map.class, workflowId);
	}

	public Map<String, String> transitionWorkflow(DfxPrincipal user, String workflowId, String transitionPath) throws RestClientException {
		// The PUT has no request body. The workflow state is then read back with a second GET.
		configureRestTemplate(user).put(getRemediationRestUrl() + "/workflows/{workflowId}?transitionPath={transitionPath}", null, workflowId, transitionPath);
		return getWorkflowState(user, workflowId);
	}

	/**
	 * Looks up groups by appKey; getIssuesForRecord differs only in sending the key as the issue
	 * parameter. A null body gives an empty list in both.
	 */
	public List<RemediationTask> getIssuesForKey(DfxPrincipal user, String subjectArea, String key) throws RestClientException {
		RemediationGroups groups = configureRestTemplate(user).getForObject(getRemediationRestUrl() + "/groups?application={application}&subjectArea={subjectArea}&appKey={key}", RemediationGroups.class, SAS_MDM_PREFIX, subjectArea, key);
		return (null == groups) ? Collections.<RemediationTask> emptyList() : groups.getGroups();
	}

	public List<RemediationTask> getIssuesForRecord(DfxPrincipal user, String subjectArea, String key) throws RestClientException {
		RemediationGroups groups = configureRestTemplate(user).getForObject(getRemediationRestUrl() + "/groups?application={application}&subjectArea={subjectArea}&issue={key}", RemediationGroups.class, SAS_MDM_PREFIX, subjectArea, key);
		return (null == groups) ? Collections.<RemediationTask> emptyList() : groups.getGroups();
	}

	// Convenience methods backing Remediation Actions

	public List<RemediationIssue> claimIssues(DfxPrincipal user, List<RemediationIssue> issues) throws RestClientException {
		// Claims each open issue for the caller: the assignee becomes the caller's username and
		// the status becomes inProgress. The result holds only the issues updated successfully, so
		// it can be shorter than the input and does not line up with it by index.
		List<RemediationIssue> results = new ArrayList<RemediationIssue>();

		for (RemediationIssue anIssue : issues) {
			/* If everything is already in progress, ignore. This is to prevent the case of
			 *selecting multiple work items pointing at the same remediation and multiple claims
			 * are made for the same task
			 */
			if (!"inProgress".equalsIgnoreCase(anIssue.getStatus()) && !"closed".equalsIgnoreCase(anIssue.getStatus()) && !"rejected".equalsIgnoreCase(anIssue.getStatus())) {

				// A failure on one issue is logged and the loop moves on, so no exception from a
				// single update reaches the caller.
				try {
					results.add(updateRemediationIssue(user, user.getUsername(), "inProgress", anIssue));
				} catch (Throwable th) {
					Logger.getLogger(getClass()).warn("Failed to claim remediation issue for " + user.getShortName() + "; continuing.", th);
				}
			}

		}

		return results;
	}

	public List<RemediationIssue> releaseIssues(DfxPrincipal user, List<RemediationIssue> issues) throws RestClientException {
		List<RemediationIssue> results = new ArrayList<RemediationIssue>();

		for (RemediationIssue anIssue : issues) {
			if (!"inProgress".equalsIgnoreCase(anIssue.getStatus())) {
				continue; // We can only release those currently in progress.
			}

			try {
				// The current assignee is passed back unchanged and only the status returns to
				// open.
				results.add(updateRemediationIssue(user, anIssue.getAssignee().name, "open", anIssue));
			} catch (Throwable th) {
				Logger.getLogger(getClass()).warn("Failed to release remediation issue for " + user.getShortName() + "; continuing.", th);
			}
		}

		return results;
	}

	public List<RemediationIssue> rejectIssues(DfxPrincipal user, List<RemediationIssue> issues) throws RestClientException {
		List<RemediationIssue> results = new ArrayList<RemediationIssue>();

		for (RemediationIssue anIssue : issues) {
			if (null != anIssue.getWorkFlowId()) {
				continue; // We can ONLY reject those that are STAND ALONE ISSUES!!!
			}

			// Issues already closed or rejected are left alone; for the rest, the caller becomes
			// the assignee and the status becomes rejected.
			if (!"closed".equalsIgnoreCase(anIssue.getStatus()) && !"rejected".equalsIgnoreCase(anIssue.getStatus())) {
				// Assign the issue to the user
				anIssue.getAssignee().name = user.getUsername();

				try {
					results.add(updateRemediationIssue(user, user.getUsername(), "rejected", anIssue));
				} catch (Throwable th) {
					Logger.getLogger(getClass()).warn("Failed to reject remediation issue for " + user.getShortName() + "; continuing.", th);
				}
			}
		}

		return results;
	}

	public List<RemediationIssue> closeIssues(DfxPrincipal user, List<RemediationIssue> issues) throws RestClientException {
		List<RemediationIssue> results = new ArrayList<RemediationIssue>();

		for (RemediationIssue anIssue : issues) {
			if (null != anIssue.getWorkFlowId()) {
				continue; // We can ONLY close those that are STAND ALONE ISSUES!!!
			}

			// Same state filter as rejectIssues; the caller becomes the assignee and the status
			// becomes closed.
			if (!"closed".equalsIgnoreCase(anIssue.getStatus()) && !"rejected".equalsIgnoreCase(anIssue.getStatus())) {
				try {
					results.add(updateRemediationIssue(user, user.getUsername(), "closed", anIssue));
				} catch (Throwable th) {
					Logger.getLogger(getClass()).warn("Failed to close remediation issue for " + user.getShortName() + "; continuing.", th);
				}
			}
		}

		return results;
	}

	/**
	 * Re-reads each issue by id without changing it; an issue whose GET fails is logged and
	 * dropped from the result.
	 */
	public List<RemediationIssue> refreshIssues(DfxPrincipal user, List<RemediationIssue> issues) throws RestClientException {
		List<RemediationIssue> results = new ArrayList<RemediationIssue>();

		for (RemediationIssue anIssue : issues) {
			try {
				results.add(configureRestTemplate(user).getForObject(getRemediationRestUrl() + "/issues/{issueId}", RemediationIssue.class, anIssue.getId()));
			} catch (Throwable th) {
				Logger.getLogger(getClass()).warn("Failed to refresh remediation issue for " + user.getShortName() + "; continuing.", th);
			}
		}

		return results;
	}

	/**
	 * Passes the current assignee and a null status, so the status stays as it is and the PUT
	 * carries whatever other fields the caller set on each issue.
	 */
	public List<RemediationIssue> startIssuesWorkflows(DfxPrincipal user, List<RemediationIssue> issues) throws RestClientException {
		List<RemediationIssue> results = new ArrayList<RemediationIssue>();

		for (RemediationIssue anIssue : issues) {
			try {
				results.add(updateRemediationIssue(user, anIssue.getAssignee().name, null, anIssue));
			} catch (Throwable th) {
				Logger.getLogger(getClass()).warn("Failed to start workflow remediation issue for " + user.getShortName() + "; continuing.", th);
			}
		}

		return results;
	}

	/**
	 * A RestClientException reaches the caller; any other failure is only logged. The re-read
	 * issue returned by the update is discarded.
	 */
	public void updateIssueNote(DfxPrincipal user, RemediationIssue anIssue) throws RestClientException {
		try {
			updateRemediationIssue(user, anIssue.getAssignee().name, null, anIssue);
		} catch (RestClientException rce) {
			throw rce; // throw back to caller
		} catch (Throwable th) {
			Logger.getLogger(getClass()).warn("Failed to update remediation issue note for " + user.getShortName() + "; continuing.", th);
		}
	}

	/**
	 * Same error handling as updateIssueNote, applied to the summary's task through
	 * updateRemediationTask.
	 */
	public void updateTaskNote(DfxPrincipal user, RemediationTaskSummary aTask) throws RestClientException {
		try {
			updateRemediationTask(user, aTask.getTask());
		} catch (RestClientException rce) {
			throw rce; // throw back to caller
		} catch (Throwable th) {
			Logger.getLogger(getClass()).warn("Failed to start workflow remediation issue for " + user.getShortName() + "; continuing.", th);
		}
	}

	/*******************************************************/
	/*************HELPER REST SERVICES**********************/
	/*******************************************************/
	private RemediationIssue updateRemediationIssue(DfxPrincipal user, String assignee, String status, RemediationIssue anIssue) {
		// This writes into the caller's issue object, so the change remains even when the PUT
		// below fails.
		anIssue.getAssignee().name = assignee; // By definition always sure there is at least one

		// A null or blank status keeps the current one, which is how note updates and workflow
		// starts reuse this method.
		if (!StringUtils.isBlank(status)) {
			anIssue.setStatus(status);
		}

		// The PUT path needs the issue's task id and item id as well as its own id. The GET then
		// reads the issue back by id alone, so the return value is the server's copy.
		configureRestTemplate(user).put(getRemediationRestUrl() + "/groups/{groupId}/topics/{topicId}/issues/{issueId}", anIssue, anIssue.getRemediationTaskId(), anIssue.getRemediationItemId(), anIssue.getId());
		RemediationIssue updatedIssue = configureRestTemplate(user).getForObject(getRemediationRestUrl() + "/issues/{issueId}", RemediationIssue.class, anIssue.getId());

		return updatedIssue;
	}

	/**
	 * PUTs the whole task to its group resource and returns the copy read back by id.
	 */
	private RemediationTask updateRemediationTask(DfxPrincipal user, RemediationTask aTask) {
		configureRestTemplate(user).put(getRemediationRestUrl() + "/groups/{groupId}", aTask, aTask.getId());
		RemediationTask updatedTask = configureRestTemplate(user).getForObject(getRemediationRestUrl() + "/groups/{groupId}", RemediationTask.class, aTask.getId());

		return updatedTask;
	}

	/**
	 * POSTs a new group and returns the id the server assigned to it in the response body.
	 */
	public Integer createRemediationPackage(DfxPrincipal user, RemediationTask task) throws RestClientException {
		RemediationTask result = configureRestTemplate(user).postForObject(getRemediationRestUrl() + "/groups", task, RemediationTask.class);
		return result.getId();
	}

	/*****************************************************************/
	/******* USER AUTHENTICATION (BASIC AUTH) FOR REST CALLS ********/
	/***************************************************************/

	private RestTemplate configureRestTemplate(DfxPrincipal user) {
		// A new template is built on every call, so none is shared between users or requests.
		RestTemplate restTemplate = new RestTemplate();

		List<ClientHttpRequestInterceptor> interceptors = new ArrayList<ClientHttpRequestInterceptor>();
		interceptors.add(new ClientHttpRequestInterceptor() {
			@Override
			public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
				HttpRequestWrapper requestWrapper = new HttpRequestWrapper(request);
				// Credentials are the principal's user id and password joined by a colon, then
				// Base64-encoded from UTF-8 bytes as HTTP Basic authentication expects. They are
				// read when each request runs, not when the template is built.
				String credentials = user.getUserId() + ":" + user.getPassword();

				credentials = Base64.encodeBase64String(credentials.getBytes(Charset.forName("UTF-8")));
				requestWrapper.getHeaders().set("Authorization", "Basic " + credentials);
				return execution.execute(request, body);
			}
		});

		restTemplate.setInterceptors(interceptors);

		return restTemplate;
	}

	/***************************************/
	/*********OPERATIONS SUPPORT************/
	/***************************************/

	private List<String> getCapabilities() throws Exception {
		// Capability names passed to the user info service to select the remediation users.
		List<String> capabilities = new ArrayList<String>();

		capabilities.add("IssueAdministration");
		capabilities.add("IssueManagement");
		capabilities.add("ViewApplication");

		return capabilities;
	}

	private Map<String, String> getRemedationUsers() throws Exception {
		// The holder is set to the resolved remediation application name before the capability
		// query and is not reset here.
		ClientApplicationNameHolder.set(getAppName(SAS_DATA_REMEDIATION_PREFIX));

		return userInfoService.getCapableUsers(getCapabilities());
	}

	public List<RemediationUser> getRemediationOwners() throws Exception {
		List<RemediationUser> owners = new ArrayList<RemediationUser>();

		// Each map key becomes the owner's name and its value the display name; order follows the
		// map's iteration.
		for (Map.Entry<String, String> user : getRemedationUsers().entrySet()) {
			RemediationUser owner = new RemediationUser();
			owner.displayName = user.getValue();
			owner.name = user.getKey();
			owners.add(owner);
		}

		return owners;
	}

	/**
	 * Resolves the registration on every call and makes sure exactly one slash comes before rest:
	 * a registered URL ending "/dr" or "/dr/" both give "/dr/rest".
	 */
	protected String getRemediationRestUrl() {
		String remediationAppName = getAppName(SAS_DATA_REMEDIATION_PREFIX);
		ApplicationRegistration remediationReg = configurationService.getRegistration(remediationAppName);
		String remediationUrl = remediationReg.getUrl();

		if (!remediationUrl.endsWith("/")) {
			remediationUrl = remediationUrl + "/";
		}

		return remediationUrl + "rest";
	}

	/*****************************************/
	/*************SYSTEM CALLOUTS*************/
	/*****************************************/
	public String getConsoleUrl() {
		// Picks the first registered name that starts with this prefix and whose lower-cased form
		// lacks "home page". It returns that registration's URL with a trailing slash, or throws
		// IllegalStateException when no name qualifies.
		final String SAS_MDM_CONSOLE_PREFIX = "Data Management Cnsle";
		List<String> appNames = configurationService.getApplicationNames();

		for (String app : appNames) {
			if (app.startsWith(SAS_MDM_CONSOLE_PREFIX) && !app.toLowerCase().contains("home page")) {
				ApplicationRegistration consoleReg = configurationService.getRegistration(app);
				String consoleUrl = consoleReg.getUrl();

				if (!consoleUrl.endsWith("/")) {
					consoleUrl = consoleUrl + "/";
				}

				return consoleUrl;
			}
		}

		throw new IllegalStateException("This SAS Installation does not have a DM Console application installed.");
	}

	protected String getAppName(String prefix) {
		List<String> appNames = configurationService.getApplicationNames();

		for (String app : appNames) {
			// Names containing "rest" in any case are skipped. For example, with "Data Remediation
			// REST" and "Data Remediation Server" registered, the prefix "Data Remediation"
			// returns the second; otherwise the first match in the service's order wins.
			if (app.startsWith(prefix) && !app.toLowerCase().contains("rest")) {
				return app;
			}
		}

		throw new IllegalStateException("This SAS Installation does not have an application with prefix='" + prefix + "' installed.");
	}
}
