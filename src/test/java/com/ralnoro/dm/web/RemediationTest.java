/*
 * Exercises RemediationService over AMF as admin, alice and bob, and creates tasks by calling
 * RemediationDAO.createRemediationTask directly. setUp starts a local HTTP server that records
 * each request in RECEIVED and answers with a fixed JSON body. It saves an application whose issue
 * interface URLs point at that server, then makes task A (open area, two items, three issues, one
 * closed) and task B (hidden area, one issue). The read and rule tests count against these four
 * issues. workflow, aTaskWithoutItemsReadsEmpty and aFailedAddLeavesTheTaskInPlace add their tasks
 * under OTHER, and change deletes the task C it makes under APP. The helpers name service methods,
 * build filter maps and wrap the queue query.
 */
package com.ralnoro.dm.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.dm.remediation.dao.RemediationDAO;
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
import com.ralnoro.dm.remediation.model.RemediationWorkflow;
import com.ralnoro.dm.workflow.model.DataObjectImpl;
import com.ralnoro.dm.workflow.model.WorkListDetails;
import com.ralnoro.dm.workflow.model.WorkflowCreateResult;
import com.ralnoro.dm.workflow.model.TransitionOperation;
import com.ralnoro.workflow.framework.client.DataObject;
import com.ralnoro.workflow.framework.client.ProcessDefinitionInfo;
import com.ralnoro.workflow.framework.client.Task;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The RemediationService jobs over AMF, on an application made through updateRemediationApplication and tasks
 * made through RemediationDAO.createRemediationTask: one open subject area and one that only admin and alice
 * may see.
 */
public class RemediationTest {

    /**
     * Current milliseconds in base 36; every name below ends with it, so each run's application,
     * areas and tasks are its own.
     */
    static final String U = Long.toString(System.currentTimeMillis(), 36);
    static final String APP = "Rem " + U, OPEN = "Open " + U, HIDDEN = "Hidden " + U, OTHER = "Rem other " + U;
    static final String MISSING = "Missing value", FORMAT = "Bad format", WORKFLOW = "Remediation Review";
    /** The application's own issue interface: a plain server answering GET /issue and taking PUT and POST. */
    static final List<String> RECEIVED = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Set in setUp to the local server's /issue address.
     */
    static String interfaceUrl;
    /**
     * Saved copies returned by createRemediationTask; their item and issue ids are what the tests
     * look up.
     */
    static RemediationTask taskA, taskB;

    @BeforeClass
    public static synchronized void setUp() throws Throwable {
        // Once taskA is set the setup has already run, so the server and tasks are not made a
        // second time.
        if (taskA != null) {
            return;
        }
        // Port 0 lets the system pick a free port; the real port is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Records method and body as one string, for example "PUT {\"color\":\"blue\"}", which
            // issueInterface looks for.
            RECEIVED.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
            // Every request gets the same 200 answer, {"color":"red"}, whatever its method or
            // body.
            byte[] body = "{\"color\":\"red\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The body length has to be sent in the headers before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        interfaceUrl = "http://localhost:" + server.getAddress().getPort() + "/issue";

        // MISSING carries the workflow and FORMAT none.
        RemediationApplication app = application(APP, issueType(MISSING, WORKFLOW), issueType(FORMAT, null));
        // HIDDEN lists admin and alice as users, while OPEN lists none and is seen by everyone,
        // bob included.
        app.subjectAreas = Arrays.asList(subjectArea(OPEN), subjectArea(HIDDEN, "admin", "alice"));
        app.issueInterfaceGETUrl = interfaceUrl;
        app.issueInterfacePUTUrl = interfaceUrl;
        app.issueInterfaceStatusUrl = interfaceUrl;
        // A positive id means the application was saved as new, since application() sets id 0.
        assertTrue(((Number) TestApp.call("admin", "RemediationService.updateRemediationApplication", app)).intValue() > 0);

        // The only issue with a due date; the dueDate filter in read counts it alone.
        RemediationIssue due = issue(MISSING, "high", null, null);
        due.setDueDate(java.sql.Date.valueOf("2030-06-01"));
        // A1 holds an unassigned high MISSING issue and a low FORMAT issue owned by alice, and A2
        // holds one closed medium FORMAT issue.
        taskA = task(APP, "Task A " + U, OPEN, item("Item A1", due, issue(FORMAT, "low", "alice", null)),
                item("Item A2", issue(FORMAT, "medium", null, "closed")));
        // B's single critical MISSING issue sits in HIDDEN, so only admin and alice can see it.
        taskB = task(APP, "Task B " + U, HIDDEN, item("Item B1", issue(MISSING, "critical", null, null)));
    }

    // ---- job groups ----

    @Test
    public void startUp() throws Exception {
        RemediationMetadata metadata = (RemediationMetadata) call("alice", "getRemediationMetadata");
        assertEquals("alice", metadata.currentUser.name);
        assertTrue(metadata.currentUser.groups.contains("MDM_STEWARDS"));
        // The users are exactly admin, alice and bob, compared after sorting.
        assertEquals(Arrays.asList("admin", "alice", "bob"),
                metadata.remediationUsers.stream().map(user -> user.name).sorted().collect(Collectors.toList()));
        assertTrue(metadata.remediationApplications.stream().anyMatch(a -> a.name.equals(APP)));
        assertTrue(metadata.workflowDefinitions.stream().anyMatch(d -> d.getLabel().equals(WORKFLOW)));

        assertEquals("bob", ((RemediationUser) call("bob", "getCurrentUser")).name);
        assertEquals(3, ((List<?>) call("bob", "getRemediationOwners")).size());
        RemediationApplication app = application("bob", APP);
        // The two subject areas and two issue types saved in setUp.
        assertEquals(2, app.subjectAreas.size());
        assertEquals(2, app.issueTypes.size());
        assertTrue(((List<ProcessDefinitionInfo>) call("admin", "getWorkflowDefinitions")).stream()
                .anyMatch(d -> d.getLabel().equals(WORKFLOW)));
    }

    @Test
    public void read() throws Exception {
        List<RemediationTask> queue = (List<RemediationTask>) call("admin", "getRemediationQueue", null, 1000);
        RemediationTask a = queue.stream().filter(t -> t.getId() == taskA.getId()).findFirst().get();
        assertEquals(2, a.getItems().size());

        RemediationTask task = (RemediationTask) call("admin", "getRemediationTask", taskA.getId());
        // Three issues, of which A2's closed one counts as completed.
        assertEquals(3, task.getIssueCount());
        assertEquals(1, task.getCompleted());
        // Ids come from the setUp copy of task A; the server reads are compared against them.
        RemediationItem a1 = taskA.getItems().get(0);
        RemediationItem item = (RemediationItem) call("admin", "getRemediationItem", a1.getId());
        assertEquals(2, item.getIssues().size());
        // A2's only issue is closed, so its item reads "1 of 1".
        assertEquals("1 of 1", ((RemediationItem) call("admin", "getRemediationItem", taskA.getItems().get(1).getId()))
                .getCompletedText());
        assertTrue(((List<RemediationItem>) call("admin", "getRemediationItems")).stream()
                .anyMatch(i -> i.getId() == a1.getId()));
        // A1's second issue, the FORMAT one owned by alice.
        int issueId = a1.getIssues().get(1).getId();
        assertTrue(((List<RemediationIssue>) call("admin", "getRemediationIssues")).stream()
                .anyMatch(i -> i.getId() == issueId));
        List<RemediationIssue> issues = (List<RemediationIssue>) call("admin", "getRemediationIssueList",
                Arrays.asList(issueId, a1.getIssues().get(0).getId()));
        assertEquals(2, issues.size());
        // Looked up by issue id alone; the result holds A1 and task A.
        RemediationMetadata objects = (RemediationMetadata) call("admin", "getRemediationObjects", 0, 0, issueId);
        assertEquals(a1.getId(), objects.items.get(0).getId());
        assertEquals(taskA.getId(), objects.packages.get(0).getId());

        // the queue filters, each with the application's
        assertEquals(3, queue("admin", filter()).issues.size());
        assertEquals(4, queue("admin", filter(), 500, true, false).issues.size());
        // In OPEN with closed hidden, only A1's two issues remain.
        assertEquals(2, queue("admin", filter("subjectArea", OPEN)).issues.size());
        assertEquals(2, queue("admin", filter("issueType", MISSING)).issues.size());
        assertEquals(1, queue("admin", filter("owner", "alice")).issues.size());
        // Unassigned open issues are A1's first issue and B1.
        assertEquals(2, queue("admin", filter("owner", "(unassigned)")).issues.size());
        assertEquals(1, queue("admin", filter("owner", "owner.assigned", "alice")).issues.size());
        assertEquals(3, queue("admin", filter("status", "status.1")).issues.size());
        assertEquals(1, queue("admin", filter("importance", "importance.4")).issues.size());
        // All three open issues fall in the age range 0 to 1.
        assertEquals(3, queue("admin", filter("age", "0", "1")).issues.size());
        assertEquals(3, queue("admin", filter("created", "2000-01-01", "2999-01-01")).issues.size());
        assertEquals(3, queue("admin", filter("modified", "2000-01-01")).issues.size());
        // A filter with only an end date; A1's first issue is the only one with a due date.
        Map<String, Object> due = filter();
        HashMap<String, Object> end = new HashMap<String, Object>();
        end.put("end", "2030-12-31");
        due.put("dueDate", end);
        assertEquals(1, queue("admin", due).issues.size());
        Map<String, Object> contains = filter();
        // The space in the item name is sent as %20, and A1's two issues match.
        contains.put("contains", "Item%20A1");
        assertEquals(2, queue("admin", contains).issues.size());
        List<RemediationIssue> newFirst = queue("admin", filter(), 500, true, true).issues;
        List<RemediationIssue> oldFirst = queue("admin", filter(), 500, false, true).issues;
        // With closed hidden there are three issues, so the first in newest-first order is the
        // last, index 2, in oldest-first order.
        assertEquals(newFirst.get(0).getId(), oldFirst.get(2).getId());
        RemediationMetadata metadata = queue("admin", filter("issueType", MISSING));
        // MISSING issues sit in both A and B, hence two packages.
        assertEquals(2, metadata.packages.size());
        assertEquals(2, count(metadata.filterItems, "ISSUE_TYPE", MISSING));
        // FORMAT still counts its one open issue under an issueType filter for MISSING, so the
        // ISSUE_TYPE counts are not narrowed by that filter.
        assertEquals(1, count(metadata.filterItems, "ISSUE_TYPE", FORMAT));
    }

    @Test
    public void change() throws Throwable {
        // C1 holds two issues and C2 one; C is deleted at the end so the counts under APP go back
        // to those of setUp.
        RemediationTask c = task(APP, "Task C " + U, OPEN, item("Item C1", issue(MISSING, "low", null, null),
                issue(FORMAT, "low", null, null)), item("Item C2", issue(FORMAT, "low", null, null)));
        RemediationIssue c1 = c.getItems().get(0).getIssues().get(0);
        // Cleared so only the interface calls caused by these updates are looked at.
        RECEIVED.clear();
        update(c1.getId(), "note", "checked");
        update(c1.getId(), "priority", "5");
        update(c1.getId(), "due", "2031-02-03");
        update(c1.getId(), "status", "2");
        RemediationIssue issue = (RemediationIssue) update(c1.getId(), "owner", "bob").get("issue");
        assertEquals("checked", issue.getNote());
        // Priority 5 reads back as "critical" and status 2 as "inProgress".
        assertEquals("critical", issue.getImportance());
        assertEquals("inProgress", issue.getStatus());
        assertEquals("bob", issue.getAssignee().name);
        // java.sql.Date.getYear counts years from 1900, hence the subtraction.
        assertEquals(2031 - 1900, issue.getDueDate().getYear());
        // The note update reaches the issue interface as a POST whose body holds the note.
        assertTrue(RECEIVED.stream().anyMatch(r -> r.startsWith("POST") && r.contains("\"checked\"")));

        RemediationItem c2 = c.getItems().get(1);
        List<Integer> c2Issues = Arrays.asList(c2.getIssues().get(0).getId());
        // Status 3 for C2's listed issue, owned by alice; the result covers that one issue, now
        // closed, and C2 reads "1 of 1".
        RemediationMetadata done = (RemediationMetadata) call("alice", "updateRemediationItemIssues", c2.getId(), "status", "3",
                "alice", c2Issues);
        assertEquals(1, (int) done.issueCount);
        assertEquals("closed", done.issues.get(0).getStatus());
        assertEquals("1 of 1", done.items.get(0).getCompletedText());

        // A task-level note with a null issue list still returns one package.
        RemediationMetadata noted = (RemediationMetadata) call("alice", "updateRemediationTaskIssues", c.getId(), "note",
                "task note", "alice", null);
        assertEquals(1, (int) noted.packageCount);
        RemediationMetadata lowered = (RemediationMetadata) call("alice", "updateRemediationTaskIssues", c.getId(),
                "priority", "2", "alice", c2Issues);
        // The result covers all three of C's issues although only C2's issue id was passed, and
        // the earlier task note now reads as the task's description.
        assertEquals(3, (int) lowered.issueCount);
        assertEquals("task note", lowered.packages.get(0).getDescription());
        assertEquals("low", lowered.issues.get(0).getImportance());

        call("alice", "deleteRemediationTask", c.getId());
        // A deleted task reads back with id 0.
        assertEquals(0, ((RemediationTask) call("alice", "getRemediationTask", c.getId())).getId());
    }

    @Test
    public void portlet() throws Exception {
        List<Map<String, Object>> list = (List<Map<String, Object>>) call("admin", "getPortletList", 1000);
        // Three of the four issues of A and B show up under APP in admin's portlet list.
        assertEquals(3, list.stream().filter(r -> APP.equals(r.get("application"))).count());
        List<RemediationSummaryItem> all = (List<RemediationSummaryItem>) call("alice", "getPortletSummaryItems", false);
        assertEquals(3, summary(all, "APPLICATION", APP).getCount().intValue());
        List<RemediationSummaryItem> mine = (List<RemediationSummaryItem>) call("alice", "getPortletSummaryItems", true);
        // With the flag true, alice's summary counts only the one issue she owns.
        assertEquals(1, summary(mine, "APPLICATION", APP).getCount().intValue());
    }

    @Test
    public void applicationAdmin() throws Exception {
        String name = "Admin " + U;
        // A separate application, so the issue types and areas of APP stay as setUp left them.
        RemediationApplication app = application(name, issueType("Old type", null), issueType("Kept type", null));
        app.subjectAreas = Arrays.asList(subjectArea("Area", "alice"));
        call("admin", "updateRemediationApplication", app);
        // Re-read to get the saved ids, then Old type is dropped, Kept type gains the workflow and
        // a plugin, New type is added, and the area loses its permission list.
        app = application("admin", name);
        app.description = "described";
        app.issueTypes = Arrays.asList(issueType("Kept type", WORKFLOW), issueType("New type", null));
        app.issueTypes.get(0).pluginName = "plugin";
        app.subjectAreas.get(0).description = "area described";
        app.subjectAreas.get(0).permissions = null;
        // Updating an existing application returns its id both for admin and for alice.
        assertEquals((int) app.id, ((Number) call("admin", "updateRemediationApplication", app)).intValue());
        assertEquals((int) app.id, ((Number) call("alice", "updateRemediationApplication", app)).intValue());

        assertEquals("described", application("admin", name).description);
        List<Map<String, Object>> areas = (List<Map<String, Object>>) call("admin", "getRemediationSubjectAreas", app.id);
        assertEquals("area described", areas.get(0).get("description"));
        List<Map<String, Object>> types = (List<Map<String, Object>>) call("admin", "getRemediationIssueTypes", app.id);
        // The types come back as Kept type then New type; Old type is gone.
        assertEquals(Arrays.asList("Kept type", "New type"), Arrays.asList(types.get(0).get("name"), types.get(1).get("name")));
        List<Map<String, Object>> workflows = (List<Map<String, Object>>) call("admin", "getRemediationIssueTypeWorkflows",
                types.get(0).get("id"));
        assertEquals(WORKFLOW, workflows.get(0).get("name"));
        assertEquals(Arrays.asList("plugin", "admin"), Arrays.asList(types.get(0).get("plugin_name"), types.get(0).get("modified_by")));
    }

    @Test
    public void issueInterface() throws Exception {
        // The GET URL saved in setUp, so both calls go to the local server.
        String url = application("alice", APP).issueInterfaceGETUrl;
        assertEquals("red", ((Map<?, ?>) call("alice", "getRemediationIssueInterface", url)).get("color"));
        Map<String, String> data = new HashMap<String, String>();
        data.put("color", "blue");
        assertTrue((Boolean) call("alice", "saveRemediationIssueInterface", url, data));
        // The map saved here arrives at the server as a PUT with its JSON body.
        assertTrue(RECEIVED.contains("PUT {\"color\":\"blue\"}"));
    }

    @Test
    public void workflow() throws Throwable {
        // Under OTHER, so the APP queue counts are not changed.
        RemediationTask w = task(OTHER, "Task W " + U, OPEN, item("Item W1", issue(MISSING, "low", null, null)));
        int issueId = w.getItems().get(0).getIssues().get(0).getId();
        WorkflowCreateResult created = (WorkflowCreateResult) call("admin", "createWorkflow", WORKFLOW, "Check " + U,
                issueId, "admin");
        Map<String, Object> data = new HashMap<String, Object>();
        DataObjectImpl assignee = new DataObjectImpl();
        assignee.setType(DataObject.ObjectType.TEXT);
        assignee.setSchema("Assignee");
        assignee.setText("admin");
        data.put("Assignee", assignee);
        // startWorkflow answers with the same id createWorkflow returned; the Assignee is sent as
        // a TEXT data object.
        assertEquals(created.id, ((WorkflowCreateResult) call("admin", "startWorkflow", created.id, "Check " + U, data,
                issueId)).id);
        // The value joins the workflow id with the definition id that issueType() gives every
        // workflow.
        update(issueId, "workflow_started", created.id + " | remediation-review-1.0");
        assertEquals("Review Issue", issue("admin", issueId).getStatus());
        // filter() sets APP, which is then replaced by OTHER.
        Map<String, Object> filter = filter("status", "status.Review Issue");
        filter.put("application", values(OTHER));
        assertEquals(1, queue("admin", filter).issues.size());

        // alice's work-list task under this workflow moves the issue on and is finished
        // afterwards.
        Task review = perform("alice", created.id, "Assign Fix");
        assertEquals("FINISHED", call("alice", "getTaskState", review.getId()));
        RemediationIssue issue = issue("alice", issueId);
        assertEquals("Fix Issue", issue.getStatus());
        // After this step the assignee is the group MDM_STEWARDS, not a single user.
        assertEquals("MDM_STEWARDS", issue.getAssignee().name);
        perform("alice", created.id, "Submit Fix");
        assertEquals("Approve Fix", issue("admin", issueId).getStatus());
        perform("admin", created.id, "Approve");
        assertEquals("FINISHED", call("admin", "getTaskState", created.id));
        issue("admin", issueId);
        issue = issue("admin", issueId);
        assertEquals("inProgress", issue.getStatus());
        assertEquals("admin", issue.getAssignee().name);
    }

    // ---- rules ----

    @Test
    public void subjectAreaPermissionsHideTheAreaFromOthers() throws Exception {
        // alice sees HIDDEN and bob does not, so the queues differ by B1's one issue.
        assertEquals(4, queue("alice", filter(), 500, true, false).issues.size());
        assertEquals(3, queue("bob", filter(), 500, true, false).issues.size());
        assertFalse(((List<RemediationTask>) call("bob", "getRemediationQueue", null, 1000)).stream()
                .anyMatch(t -> t.getId() == taskB.getId()));
        // For a task bob may not see, the service returns a task with id -1.
        assertEquals(-1, ((RemediationTask) call("bob", "getRemediationTask", taskB.getId())).getId());
        assertEquals(taskB.getId(), ((RemediationTask) call("alice", "getRemediationTask", taskB.getId())).getId());
        // The REST PUT from bob is refused with 403, and the description stays null.
        assertEquals("403", TestApp.http("bob", "PUT", "/rest/groups/" + taskB.getId(), "{\"description\":\"changed\"}")[0]);
        assertEquals(null, ((RemediationTask) call("alice", "getRemediationTask", taskB.getId())).getDescription());
        int hidden = taskB.getItems().get(0).getIssues().get(0).getId();
        // A hidden issue is left out for bob instead of causing an error.
        assertTrue(((List<?>) call("bob", "getRemediationIssueList", Arrays.asList(hidden))).isEmpty());
        assertFalse(((List<Map<String, Object>>) call("bob", "getPortletList", 1000)).stream()
                .anyMatch(r -> r.get("id").equals(hidden)));
    }

    @Test
    public void aTaskWithoutItemsReadsEmpty() throws Throwable {
        // No items: the task is still listed in the queue, reads back with an empty item list, and
        // is deleted.
        RemediationTask empty = task(OTHER, "Task E " + U, OPEN);
        assertTrue(((List<RemediationTask>) call("admin", "getRemediationQueue", null, 1000)).stream()
                .anyMatch(t -> t.getId() == empty.getId()));
        assertTrue(((RemediationTask) call("admin", "getRemediationTask", empty.getId())).getItems().isEmpty());
        call("admin", "deleteRemediationTask", empty.getId());
    }

    @Test
    public void aFailedAddLeavesTheTaskInPlace() throws Throwable {
        RemediationTask d = task(OTHER, "Task D " + U, OPEN, item("Item D1", issue(MISSING, "low", null, null)));
        // Reuses d, which carries its saved id, with a single item whose name is 51 characters
        // long.
        d.setItems(Arrays.asList(item("x".repeat(51), issue(MISSING, "low", null, null))));
        // The DAO reports BAD_REQUEST in the result map instead of throwing.
        assertEquals("BAD_REQUEST", TestApp.bean(RemediationDAO.class).createRemediationTask(d, "").get("exceptionType"));
        // The failed add leaves d's first item in place.
        assertEquals(1, ((RemediationTask) call("admin", "getRemediationTask", d.getId())).getItems().size());
        call("admin", "deleteRemediationTask", d.getId());
    }

    @Test
    public void statusAndImportanceGoByTheirNumbers() throws Exception {
        List<RemediationIssue> issues = queue("admin", filter(), 500, false, false).issues;
        // Oldest first with closed shown gives creation order: A1's two issues, A2's, then B1's.
        assertEquals(Arrays.asList("high", "low", "medium", "critical"),
                Arrays.asList(issues.stream().map(RemediationIssue::getImportance).toArray()));
        // Issues created with a null status read back as "open".
        assertEquals(Arrays.asList("open", "open", "closed", "open"),
                Arrays.asList(issues.stream().map(RemediationIssue::getStatus).toArray()));
        RemediationMetadata metadata = queue("admin", filter(), 500, true, false);
        assertEquals(1, count(metadata.filterItems, "IMPORTANCE", "Critical"));
        assertEquals(1, count(metadata.filterItems, "STATUS", "Closed"));
        // Filter item names are capitalized: three Open issues and one Closed.
        assertEquals(3, count(metadata.filterItems, "STATUS", "Open"));
    }

    @Test
    public void summaryCountsPerCategory() throws Exception {
        List<RemediationSummaryItem> items = (List<RemediationSummaryItem>) call("alice", "getPortletSummaryItems", false);
        // alice's counts per subject area are 2 for OPEN and 1 for HIDDEN.
        assertEquals(2, summary(items, "SUBJECT_AREA", OPEN).getCount().intValue());
        assertEquals(1, summary(items, "SUBJECT_AREA", HIDDEN).getCount().intValue());
        for (String category : Arrays.asList("APPLICATION", "SUBJECT_AREA", "ISSUE_TYPE", "IMPORTANCE", "ASSIGNEE")) {
            // Each category's maxCount must equal the largest count among its items; a null name
            // picks the category's first item.
            assertEquals(category, items.stream().filter(i -> i.getCategory().equals(category)).mapToInt(i -> i.getCount())
                    .max().getAsInt(), summary(items, category, null).getMaxCount().intValue());
        }
    }

    // ---- helpers ----

    static Object call(String user, String method, Object... args) throws Exception {
        // Prefixes the service name, so callers pass only the method.
        return TestApp.call(user, "RemediationService." + method, args);
    }

    static Map<String, Object> update(int issueId, String element, String value) throws Exception {
        // Runs as admin with admin as the modifier; the assertion names the element when modified
        // is missing.
        Map<String, Object> result = (Map<String, Object>) call("admin", "updateRemediationIssue", issueId, element, value,
                "admin");
        assertNotNull(element, result.get("modified"));
        return result;
    }

    static RemediationIssue issue(String user, int issueId) throws Exception {
        // Takes the first of a one-id list and throws when the user cannot see the issue.
        return ((List<RemediationIssue>) call(user, "getRemediationIssueList", Arrays.asList(issueId))).get(0);
    }

    static Task perform(String user, String workflowId, String transition) throws Exception {
        List<WorkListDetails> work = (List<WorkListDetails>) call(user, "getWorkList", null);
        // Picks the user's work item that belongs to this workflow but is not its root task, then
        // looks up the transition by name.
        Task task = work.stream().map(WorkListDetails::getTask)
                .filter(t -> t.getRootId().equals(workflowId) && !t.getId().equals(workflowId)).findFirst().get();
        TransitionOperation operation = new TransitionOperation();
        operation.setTask(task);
        operation.setTransition(task.getTransitions().get(transition));
        call(user, "performTaskTransition", Arrays.asList(operation));
        return task;
    }

    static RemediationMetadata queue(String user, Map<String, Object> filter) throws Exception {
        // Defaults to a limit of 500, newest first, with closed issues hidden.
        return queue(user, filter, 500, true, true);
    }

    static RemediationMetadata queue(String user, Map<String, Object> filter, int limit, boolean newFirst, boolean hideClosed)
            throws Exception {
        return (RemediationMetadata) call(user, "getQueueMetadata", filter, limit, newFirst, hideClosed);
    }

    /** The application's filter, and one more category of the given values. */
    static Map<String, Object> filter(String... categoryAndValues) {
        Map<String, Object> filter = new HashMap<String, Object>();
        // Every filter is limited to APP; the first argument names one more category and the rest
        // become its values.
        filter.put("application", values(APP));
        if (categoryAndValues.length > 0) {
            filter.put(categoryAndValues[0], values(Arrays.copyOfRange(categoryAndValues, 1, categoryAndValues.length)));
        }
        return filter;
    }

    static HashMap<String, Object> values(String... values) {
        // Keys are the positions as strings, for example values("a", "b") gives {"0"="a",
        // "1"="b"}.
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < values.length; i++) {
            map.put(String.valueOf(i), values[i]);
        }
        return map;
    }

    static int count(List<RemediationFilterItem> items, String category, String name) {
        // Sums the counts of items matching both category and name; the sum is 0 when none match.
        return items.stream().filter(i -> i.getCategory().equals(category) && i.getName().equals(name))
                .mapToInt(RemediationFilterItem::getCount).sum();
    }

    static RemediationSummaryItem summary(List<RemediationSummaryItem> items, String category, String name) {
        // A null name matches any item of the category; get() throws when nothing matches.
        return items.stream().filter(i -> i.getCategory().equals(category) && (name == null || name.equals(i.getName())))
                .findFirst().get();
    }

    static RemediationApplication application(String user, String name) throws Exception {
        // First application with that name, as the given user sees it.
        return ((List<RemediationApplication>) call(user, "getRemediationApplication", name)).get(0);
    }

    static RemediationApplication application(String name, RemediationIssueType... issueTypes) {
        RemediationApplication app = new RemediationApplication();
        // Id 0 makes updateRemediationApplication save it as new.
        app.id = 0;
        app.name = name;
        app.displayName = name;
        app.issueTypes = Arrays.asList(issueTypes);
        return app;
    }

    static RemediationIssueType issueType(String name, String workflow) {
        RemediationIssueType type = new RemediationIssueType();
        type.name = name;
        type.createdBy = "admin";
        type.workflowRequired = false;
        if (workflow != null) {
            RemediationWorkflow w = new RemediationWorkflow();
            // The same definition id that workflow() passes with workflow_started.
            w.id = "remediation-review-1.0";
            w.name = workflow;
            type.workflows = Arrays.asList(w);
        }
        return type;
    }

    static RemediationSubjectArea subjectArea(String name, String... users) {
        RemediationSubjectArea area = new RemediationSubjectArea();
        area.name = name;
        area.createdBy = "admin";
        // With no users the list stays empty, which leaves the area open to every user.
        area.permissions = new ArrayList<RemediationPermission>();
        for (String user : users) {
            RemediationPermission permission = new RemediationPermission();
            permission.name = user;
            permission.readOnly = false;
            area.permissions.add(permission);
        }
        return area;
    }

    static RemediationTask task(String application, String name, String subjectArea, RemediationItem... items) throws Throwable {
        RemediationTask task = new RemediationTask();
        task.setName(name);
        task.setApplication(application);
        task.setSubjectArea(subjectArea);
        task.setCreatedBy("admin");
        task.setItems(Arrays.asList(items));
        // Calls the DAO directly with an empty second argument, asserts that no exception type
        // came back, and returns the saved task from the "group" entry.
        Map<String, Object> result = TestApp.bean(RemediationDAO.class).createRemediationTask(task, "");
        assertEquals(null, result.get("exceptionType"));
        return (RemediationTask) result.get("group");
    }

    static RemediationItem item(String name, RemediationIssue... issues) {
        RemediationItem item = new RemediationItem();
        item.setName(name);
        item.setKey(name);
        // A mutable copy of the issues, and the key is the same as the name.
        item.setIssues(new ArrayList<RemediationIssue>(Arrays.asList(issues)));
        return item;
    }

    static RemediationIssue issue(String name, String importance, String owner, String status) {
        RemediationIssue issue = new RemediationIssue();
        issue.setName(name);
        issue.setImportance(importance);
        // The owner and status may be null; a null status reads back as "open".
        issue.getAssignee().name = owner;
        issue.setStatus(status);
        return issue;
    }
}
