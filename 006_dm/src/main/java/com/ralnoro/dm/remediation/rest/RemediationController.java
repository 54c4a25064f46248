/*
 * Turns HTTP requests into RemediationDAO and WorkflowDAO calls, passing the caller's principal
 * name and the request locale as strings. The group and topic listings share getItems, which
 * fetches items with their issues; getGroups then buckets those items by task id. Group creation
 * and issue updates go through answer, which turns the DAO's result map into either the named
 * entry or an error status. The workflow routes load the current task and its transitions before
 * reading or acting on them.
 */
package com.ralnoro.dm.remediation.rest;

import com.ralnoro.dm.remediation.dao.RemediationDAO;
import com.ralnoro.dm.remediation.model.RemediationApplication;
import com.ralnoro.dm.remediation.model.RemediationGroups;
import com.ralnoro.dm.remediation.model.RemediationIssue;
import com.ralnoro.dm.remediation.model.RemediationItem;
import com.ralnoro.dm.remediation.model.RemediationTask;
import com.ralnoro.dm.remediation.model.RemediationTopics;
import com.ralnoro.dm.workflow.dao.WorkflowDAO;
import com.ralnoro.dm.workflow.model.TaskImpl;
import com.ralnoro.workflow.framework.client.Transition;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The remediation REST routes that DataRemediationDAO calls (under /rest of the remediation
 * application): applications, groups (tasks), topics (items), issues and workflows, as JSON. Each
 * runs as the signed-in user; a DAO answer with an exception type gives that HTTP status.
 */
@RestController
@RequestMapping(produces = MediaType.APPLICATION_JSON_VALUE)
public class RemediationController {

	@Autowired
	private RemediationDAO remediationDAO;

	@Autowired
	private WorkflowDAO workflowDAO;

	@GetMapping("/applications/{name}")
	public ResponseEntity<RemediationApplication> getApplication(@PathVariable String name, Locale locale) {
		// The locale is passed as its toString form, e.g. "en_US".
		List<RemediationApplication> applications = remediationDAO.getApplication(name, locale.toString());
		// When several applications match, only the first is returned.
		return applications.isEmpty() ? ResponseEntity.notFound().build() : ResponseEntity.ok(applications.get(0));
	}

	@PostMapping("/groups")
	public ResponseEntity<Object> createGroup(@RequestBody RemediationTask group, Principal user, Locale locale) throws Throwable {
		// The creator always comes from the signed-in principal, overwriting any value sent in the
		// body.
		group.setCreatedBy(user.getName());
		return answer(remediationDAO.createRemediationTask(group, locale.toString()), "group");
	}

	@GetMapping("/groups/{groupId}")
	public ResponseEntity<RemediationTask> getGroup(@PathVariable int groupId, Principal user, Locale locale) throws Exception {
		RemediationTask task = remediationDAO.getTask(groupId, user.getName(), locale.toString());
		// The sign of the returned id carries the outcome: a positive id gives 200, a negative one
		// 403 (e.g. -1), and 0 gives 404.
		return ResponseEntity.status(task.getId() > 0 ? HttpStatus.OK : task.getId() < 0 ? HttpStatus.FORBIDDEN : HttpStatus.NOT_FOUND).body(task);
	}

	@PutMapping("/groups/{groupId}")
	public ResponseEntity<RemediationTask> updateGroup(@PathVariable int groupId, @RequestBody RemediationTask group, Principal user, Locale locale) throws Exception {
		// Reading first applies the same access check as getGroup; an id of 0 or below returns
		// that 404 or 403 response unchanged and skips the update.
		ResponseEntity<RemediationTask> current = getGroup(groupId, user, locale);
		if (current.getBody().getId() <= 0) {
			return current;
		}
		remediationDAO.updateTask(groupId, group.getDescription());
		// Reads the group again so the response shows the stored state after the description
		// change.
		return getGroup(groupId, user, locale);
	}

	/**
	 * The groups holding the items of a subject area with the given application key, or with the
	 * given record key ("issue"); each group lists only those items.
	 */
	@GetMapping("/groups")
	public RemediationGroups getGroups(@RequestParam String application, @RequestParam String subjectArea, @RequestParam(required = false) String appKey,
			@RequestParam(required = false) String issue, Principal user, Locale locale) throws Exception {
		// LinkedHashMap keeps the groups in the order their first item appeared.
		Map<Integer, RemediationTask> groups = new LinkedHashMap<Integer, RemediationTask>();
		for (RemediationItem item : getItems(application, subjectArea, appKey, issue, user, locale)) {
			RemediationTask task = groups.get(item.getRemediationTaskId());
			if (task == null) {
				// Each task is fetched once per task id, and its item list is replaced so the
				// group lists only the matched items.
				task = remediationDAO.getTask(item.getRemediationTaskId(), user.getName(), locale.toString());
				task.setItems(new ArrayList<RemediationItem>());
				groups.put(item.getRemediationTaskId(), task);
			}
			task.getItems().add(item);
			// The count is reset after each add, so it equals the matched items, not all items of
			// the task.
			task.setItemCount(task.getItems().size());
		}
		RemediationGroups result = new RemediationGroups();
		result.setGroups(new ArrayList<RemediationTask>(groups.values()));
		return result;
	}

	@GetMapping("/topics")
	public RemediationTopics getTopics(@RequestParam String application, @RequestParam String subjectArea, @RequestParam String appKey, Principal user, Locale locale)
			throws Exception {
		RemediationTopics topics = new RemediationTopics();
		// Passing a null record key limits the lookup to the application key.
		topics.setTopics(getItems(application, subjectArea, appKey, null, user, locale));
		return topics;
	}

	@GetMapping("/issues/{issueId}")
	public ResponseEntity<RemediationIssue> getIssue(@PathVariable int issueId, Principal user, Locale locale) throws Exception {
		Map<String, Object> inputs = new HashMap<String, Object>();
		inputs.put("issueId", issueId);
		inputs.put("username", user.getName());
		inputs.put("locale", locale.toString());
		List<RemediationIssue> issues = remediationDAO.getIssues(inputs);
		return issues.isEmpty() ? ResponseEntity.notFound().build() : ResponseEntity.ok(issues.get(0));
	}

	@PutMapping("/groups/{groupId}/topics/{topicId}/issues/{issueId}")
	public ResponseEntity<Object> updateIssue(@PathVariable int groupId, @PathVariable int topicId, @PathVariable int issueId, @RequestBody RemediationIssue issue,
			Principal user, Locale locale) throws Exception {
		// Ids from the path override any ids in the body, and the modifier is always the signed-in
		// user.
		issue.setId(issueId);
		issue.setRemediationTaskId(groupId);
		issue.setRemediationItemId(topicId);
		issue.setModifiedBy(user.getName());
		Map<String, Object> inputs = new HashMap<String, Object>();
		inputs.put("issue", issue);
		inputs.put("apiUpdate", true);
		inputs.put("locale", locale.toString());
		return answer(remediationDAO.updateRemediationIssue(inputs), "issues");
	}

	/**
	 * The transitions of the workflow's current task: label to transition path.
	 */
	@GetMapping("/workflows/{workflowId}/transitions")
	public Map<String, String> getTransitions(@PathVariable String workflowId) throws Exception {
		Map<String, String> transitions = new LinkedHashMap<String, String>();
		// Keys are labels, so two transitions with the same label keep only the later path;
		// iteration order is preserved.
		for (Transition transition : workflowDAO.getCurrentTaskDetails(workflowId).getTransitions().values()) {
			transitions.put(transition.getLabel(), transition.getPath());
		}
		return transitions;
	}

	@PutMapping("/workflows/{workflowId}")
	public ResponseEntity<Void> performTransition(@PathVariable String workflowId, @RequestParam String transitionPath) throws Exception {
		TaskImpl task = workflowDAO.getCurrentTaskDetails(workflowId);
		for (Transition transition : task.getTransitions().values()) {
			// Paths must match exactly; the first match is performed and the method returns 204,
			// while no match gives 404.
			if (transition.getPath().equals(transitionPath)) {
				workflowDAO.performTask(task, transition, null);
				return ResponseEntity.noContent().build();
			}
		}
		return ResponseEntity.notFound().build();
	}

	private List<RemediationItem> getItems(String application, String subjectArea, String appKey, String key, Principal user, Locale locale) throws Exception {
		Map<String, Object> inputs = new HashMap<String, Object>();
		inputs.put("application", application);
		inputs.put("subjectArea", subjectArea);
		inputs.put("appKey", appKey);
		inputs.put("key", key);
		// Issues are always requested, so each topic and group carries its issues.
		inputs.put("includeIssues", true);
		inputs.put("username", user.getName());
		inputs.put("locale", locale.toString());
		return remediationDAO.getItem(inputs);
	}

	private ResponseEntity<Object> answer(Map<String, Object> result, String name) {
		String exceptionType = (String) result.get("exceptionType");
		// A missing or empty exceptionType means success, and only the entry under the given key
		// is sent back.
		if (exceptionType == null || exceptionType.isEmpty()) {
			return ResponseEntity.ok(result.get(name));
		}
		// HttpStatus.valueOf here takes an enum constant name, e.g. "FORBIDDEN" gives 403, and any
		// other text throws IllegalArgumentException; the whole result map becomes the body.
		return ResponseEntity.status(HttpStatus.valueOf(exceptionType)).body(result);
	}
}
