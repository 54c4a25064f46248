/*
 * Tests MDMService's remediation calls and the remediation application's REST routes, acting as
 * admin, alice and bob through TestApp. setUp runs once: it stores an application whose single
 * issue type has one workflow, saves an entity type and generates its remediation jobs, keeps that
 * type as the shared DTO, and registers the same record aliases as MdmDataJobsTest so records can
 * be read and written. Each test calls create() with its own app key, so the tasks and issues of
 * one test stay apart from another's. The issues(), refresh() and statuses() helpers read back the
 * issues a test acts on.
 */
package com.ralnoro.dm.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnoro.dm.mdm.model.AttributeType;
import com.ralnoro.dm.mdm.model.EntityType;
import com.ralnoro.dm.mdm.model.RemediationReference;
import com.ralnoro.dm.mdm.model.RemediationTaskSummary;
import com.ralnoro.dm.mdm.model.impl.RecordImpl;
import com.ralnoro.dm.mdm.model.instance.EntityTypeDTO;
import com.ralnoro.dm.remediation.model.RemediationApplication;
import com.ralnoro.dm.remediation.model.RemediationIssue;
import com.ralnoro.dm.remediation.model.RemediationIssueType;
import com.ralnoro.dm.remediation.model.RemediationItem;
import com.ralnoro.dm.remediation.model.RemediationTask;
import com.ralnoro.dm.remediation.model.RemediationUser;
import com.ralnoro.dm.remediation.model.RemediationWorkflow;
import com.ralnoro.dm.web.MdmDataJobsTest.FlexRecord;

import flex.messaging.io.ClassAliasRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The MDM remediation jobs of MDMService over AMF: they reach the remediation application through its REST
 * routes (DataRemediationDAO at the "Data Remediation" registration plus "rest"), on the application "SAS MDM"
 * whose issue type has the workflow, for records of an entity type saved through MDMService.
 */
public class MdmRemediationTest {

    /**
     * The full millisecond clock in base 36, giving this run's issue type names and keys their own
     * suffix.
     */
    static final String U = Long.toString(System.currentTimeMillis(), 36);
    static final String ISSUE = "Bad name " + U, OTHER = "Duplicate " + U, WORKFLOW = "Remediation Review";
    /**
     * Null until setUp finishes, so it also marks whether setup has already run.
     */
    static EntityTypeDTO type;

    @BeforeClass
    public static synchronized void setUp() throws Exception {
        // Together with synchronized, the early return makes a repeated setUp do nothing once the
        // type is saved.
        if (type != null) {
            return;
        }
        // One issue type (ISSUE) carrying the WORKFLOW workflow. OTHER is never registered here
        // and is only used as an issue name.
        RemediationApplication app = new RemediationApplication();
        app.id = 0;
        app.name = "SAS MDM";
        RemediationIssueType issueType = new RemediationIssueType();
        issueType.name = ISSUE;
        RemediationWorkflow workflow = new RemediationWorkflow();
        workflow.name = WORKFLOW;
        issueType.workflows = Arrays.asList(workflow);
        app.issueTypes = Arrays.asList(issueType);
        TestApp.call("admin", "RemediationService.updateRemediationApplication", app);
        EntityType et = new EntityType("rem" + U, "rem" + U, "records in remediation", 1);
        et.setId(0);
        // Each entry is name:data type id, split on the colon, and every attribute gets length 50.
        for (String name : new String[] {"MDM_ENTITY_ID:2", "MDM_ENTITY_CLUSTER_ID:2", "MDM_ENTITY_TYPE_ID:2",
                "MDM_VALID_FROM_DTTM:7", "MDM_VALID_TO_DTTM:7", "NAME:4"}) {
            AttributeType attribute = new AttributeType();
            attribute.setId(0);
            attribute.setEntityTypeId(0);
            attribute.setName(name.split(":")[0]);
            attribute.setLabel(name.split(":")[0]);
            attribute.setDataTypeId(Integer.valueOf(name.split(":")[1]));
            attribute.setDataTypeLength(50);
            et.addAttribute(attribute);
        }
        et = (EntityType) mdm("admin", "save", et);
        mdm("admin", "generateEntityTypeJobs", Arrays.asList(et),
                new HashSet<String>(Arrays.asList("ReadRemediationRecord", "WriteTransientRecord")), true);
        // The DTO is built with the MDM_STEWARDS role, the same group that the workflow later
        // assigns.
        type = EntityTypeDTO.asEntityTypeDTO(et, Arrays.asList("MDM_STEWARDS"));
        // Registered only after the type is saved, but before any test reads or saves a record.
        ClassAliasRegistry.getRegistry().registerAlias(RecordImpl.class.getName(), FlexRecord.class.getName());
        ClassAliasRegistry.getRegistry().registerAlias(FlexRecord.ALIAS, RecordImpl.class.getName());
    }

    @AfterClass
    public static void aliases() {
        ClassAliasRegistry.getRegistry().unregisterAlias(RecordImpl.class.getName());
        ClassAliasRegistry.getRegistry().unregisterAlias(FlexRecord.ALIAS);
    }

    // ---- job groups ----

    @Test
    public void applicationUsersAndWorkflowNames() throws Exception {
        RemediationApplication app = (RemediationApplication) mdm("admin", "getRemediationApplication");
        assertEquals("SAS MDM", app.name);
        assertTrue(app.issueTypes.stream().anyMatch(t -> t.name.equals(ISSUE)));
        // Users are compared by name after sorting, so the order of the answer does not matter.
        assertEquals(Arrays.asList("admin", "alice", "bob"), ((List<RemediationUser>) mdm("alice", "getRemediationUsers"))
                .stream().map(u -> u.name).sorted().collect(Collectors.toList()));
        // The issue name is passed in upper case and still finds its workflow.
        assertEquals(Arrays.asList(WORKFLOW), mdm("alice", "getWorkflowsForIssue", type.getType(), ISSUE.toUpperCase()));
    }

    @Test
    public void aCreatedRemediationShowsInTheQueueAndItsChangesShowBack() throws Exception {
        String appKey = "key-a" + U;
        int taskId = create(appKey, "record:///7", ISSUE, OTHER);
        // The queue is filtered down to the task just created, by id.
        RemediationTask queued = ((List<RemediationTask>) TestApp.call("alice", "RemediationService.getRemediationQueue",
                new HashMap<String, Object>(), 500)).stream().filter(t -> t.getId() == taskId).findFirst().get();
        assertEquals("task " + appKey, queued.getName());
        assertEquals(type.getType(), queued.getSubjectArea());

        RemediationReference ref = (RemediationReference) mdm("alice", "checkRemediationStatusFor", type, appKey);
        // Two issues were created, so the link text names the first issue and the count 2.
        assertTrue(ref.getLinkText(), ref.getLinkText().contains(ISSUE) && ref.getLinkText().contains("2"));
        assertEquals("http://localhost:8080/dm/", ref.getConsoleURL());
        // The task's two issues are read by consecutive ids, starting from the id in the
        // reference.
        List<RemediationIssue> issues = refresh("alice", Integer.parseInt(ref.getIssueId()), Integer.parseInt(ref.getIssueId()) + 1);
        assertEquals(Arrays.asList(ISSUE, OTHER), issues.stream().map(i -> i.getName()).collect(Collectors.toList()));
        assertEquals("open", issues.get(0).getStatus());
        assertEquals(taskId, issues.get(0).getRemediationTaskId());

        TestApp.call("admin", "RemediationService.updateRemediationIssue", issues.get(0).getId(), "note", "seen", "admin");
        assertEquals("seen", refresh("alice", issues.get(0).getId()).get(0).getNote());
    }

    @Test
    public void issuesAreClaimedReleasedNotedClosedAndRejected() throws Exception {
        String appKey = "key-b" + U;
        int taskId = create(appKey, "record:///7", ISSUE, OTHER);
        List<RemediationIssue> issues = issues(taskId);
        // Claiming sets each issue to inProgress and assigns it to the caller.
        List<RemediationIssue> claimed = (List<RemediationIssue>) mdm("alice", "claimRemediationIssues", issues);
        assertEquals(Arrays.asList("inProgress", "inProgress"), statuses(claimed));
        assertEquals("alice", claimed.get(1).getAssignee().name);

        List<RemediationIssue> released = (List<RemediationIssue>) mdm("alice", "releaseRemediationIssues", claimed);
        // Releasing puts the status back to open but keeps alice as assignee.
        assertEquals(Arrays.asList("open", "open"), statuses(released));
        assertEquals("alice", released.get(0).getAssignee().name);
        released.get(0).setNote("checked");
        assertEquals(true, mdm("alice", "updateRemediationIssueNote", released.get(0)));
        assertEquals("checked", refresh("bob", released.get(0).getId()).get(0).getNote());

        // Closing assigns the issue to the user who closes it, here admin.
        RemediationIssue closed = ((List<RemediationIssue>) mdm("admin", "closeRemediationIssues", released.subList(0, 1))).get(0);
        assertEquals("closed", closed.getStatus());
        assertEquals("admin", closed.getAssignee().name);
        RemediationIssue rejected = ((List<RemediationIssue>) mdm("alice", "rejectRemediationIssues", released.subList(1, 2))).get(0);
        assertEquals("rejected", rejected.getStatus());

        RemediationTaskSummary summary = new RemediationTaskSummary();
        // The summary carries only the task id and the new description.
        summary.setTask(new RemediationTask());
        summary.getTask().setId(taskId);
        summary.getTask().setDescription("task note");
        assertEquals(true, mdm("alice", "updateRemediationTaskNote", summary));
        assertEquals("task note", ((RemediationTask) TestApp.call("alice", "RemediationService.getRemediationTask", taskId)).getDescription());
    }

    @Test
    public void anIssueGoesThroughItsWorkflow() throws Exception {
        String appKey = "key-c" + U;
        RemediationIssue issue = issues(create(appKey, "record:///7", ISSUE)).get(0);
        issue.setWorkFlowName(WORKFLOW);
        RemediationIssue started = ((List<RemediationIssue>) mdm("alice", "workflowRemediationIssues", Arrays.asList(issue))).get(0);
        // Starting the workflow moves the issue into the workflow's first state and assigns it to
        // MDM_STEWARDS.
        assertEquals("Review Issue", started.getStatus());
        assertEquals("MDM_STEWARDS", started.getAssignee().name);

        // Map from transition name to path. The first state offers two transitions, and each call
        // answers the transitions of the state it reaches.
        Map<String, String> transitions = (Map<String, String>) mdm("alice", "getWorkflowState", started.getWorkFlowId());
        assertEquals("/Review Issue/Assign Fix", transitions.get("Assign Fix"));
        assertEquals(2, transitions.size());
        transitions = (Map<String, String>) mdm("alice", "transitionWorkflow", started.getWorkFlowId(), "/Review Issue/Assign Fix");
        assertEquals("/Fix Issue/Submit Fix", transitions.get("Submit Fix"));
        assertEquals("Fix Issue", refresh("alice", started.getId()).get(0).getStatus());
        // an issue in a workflow is moved by its workflow only
        assertEquals(0, ((List<?>) mdm("admin", "closeRemediationIssues", Arrays.asList(started))).size());
    }

    @Test
    public void theRecordOfARemediationIsReadAndWritten() throws Exception {
        String appKey = "key-e" + U;
        int taskId = create(appKey, "record:///12", ISSUE);
        // A summary can be found by app key with no record key, or by record key with no app key.
        RemediationTaskSummary summary = ((List<RemediationTaskSummary>) mdm("alice", "getRemediationSummaryFor", type, null, appKey)).get(0);
        assertEquals(taskId, summary.getTask().getId());
        assertEquals(ISSUE, summary.getChildren().get(0).getName());
        assertTrue(((List<RemediationTaskSummary>) mdm("alice", "getRemediationSummaryFor", type, "record:///12", null)).stream()
                .anyMatch(s -> s.getTask().getId() == taskId));

        FlexRecord record = (FlexRecord) mdm("alice", "getRemediationRecordFor", type, "record:///12");
        record.values.put("NAME", "fixed");
        assertEquals("fixed", ((FlexRecord) mdm("alice", "saveRemediationRecord", record, type, "record:///12")).get("NAME"));
        // An entity key reads the entity with that id.
        assertEquals(5, ((FlexRecord) mdm("alice", "getRemediationRecordFor", type, "entity:///5")).entityId);

        // an entity goes into remediation under the key that the DM server's write job answers for its copy
        int entityTaskId = create("key-f" + U, "entity:///5", OTHER);
        assertEquals("", ((RemediationTask) TestApp.call("alice", "RemediationService.getRemediationTask", entityTaskId)).getItems()
                .get(0).getKey());
    }

    // ---- rules ----

    @Test
    public void onlyUsersWhoManageIssuesChangeThem() throws Exception {
        String appKey = "key-d" + U;
        List<RemediationIssue> issues = issues(create(appKey, "record:///7", OTHER));
        // bob gets no issues back, so he is not allowed to claim. alice claims the one issue.
        assertEquals(0, ((List<?>) mdm("bob", "claimRemediationIssues", issues)).size());
        assertEquals(1, ((List<?>) mdm("alice", "claimRemediationIssues", issues)).size());
        issues = refresh("admin", issues.get(0).getId());
        // claimed by alice: neither claimed again nor closed by another
        assertEquals(0, ((List<?>) mdm("admin", "claimRemediationIssues", issues)).size());
        assertEquals(0, ((List<?>) mdm("admin", "closeRemediationIssues", issues)).size());
        assertEquals("inProgress", refresh("admin", issues.get(0).getId()).get(0).getStatus());
    }

    @Test
    public void theRestRoutesAnswerJsonWithTheStatusOfTheOutcome() throws Exception {
        ObjectMapper json = new ObjectMapper();
        // A group in JSON with one item that holds one OTHER issue. TestApp.http answers the
        // status code and then the body.
        String body = "{\"name\":\"rest " + U + "\",\"application\":\"SAS MDM\",\"subjectArea\":\"rest" + U
                + "\",\"items\":[{\"name\":\"r\",\"key\":\"k\",\"appKey\":\"rest" + U + "\",\"issues\":[{\"name\":\"" + OTHER + "\"}]}]}";
        assertEquals("403", TestApp.http("bob", "POST", "/rest/groups", body)[0]);
        String[] created = TestApp.http("alice", "POST", "/rest/groups", body);
        assertEquals(created[1], "200", created[0]);
        Map<String, Object> group = json.readValue(created[1], Map.class);
        // The issue id and item id are taken from the created group's JSON, and together with the
        // group id they build the issue's route.
        int issueId = (Integer) ((Map<String, Object>) ((List<Map<String, Object>>) ((List<Map<String, Object>>) group.get("items")).get(0)
                .get("issues")).get(0)).get("id");
        String issuePath = "/rest/groups/" + group.get("id") + "/topics/" + ((List<Map<String, Object>>) group.get("items")).get(0).get("id")
                + "/issues/" + issueId;
        assertEquals("403", TestApp.http("bob", "PUT", issuePath, "{\"status\":\"closed\"}")[0]);
        assertEquals("200", TestApp.http("alice", "PUT", issuePath, "{\"status\":\"closed\"}")[0]);
        assertEquals("closed", json.readValue(TestApp.http("bob", "GET", "/rest/issues/" + issueId, null)[1], Map.class).get("status"));
        // Ids that do not exist and unknown application names answer 404. A topic query that
        // matches nothing answers an empty list.
        assertEquals("404", TestApp.http("bob", "GET", "/rest/issues/0", null)[0]);
        assertEquals("404", TestApp.http("bob", "GET", "/rest/groups/" + Integer.MAX_VALUE, null)[0]);
        assertEquals("404", TestApp.http("bob", "GET", "/rest/applications/none" + U, null)[0]);
        assertEquals("{\"topics\":[]}", TestApp.http("bob", "GET", "/rest/topics?application=SAS%20MDM&subjectArea=x&appKey=x", null)[1]);
    }

    // ---- helpers ----

    static Object mdm(String user, String method, Object... args) throws Exception {
        return TestApp.call(user, "MDMService." + method, args);
    }

    /** A remediation of one record (its key, and appKey as the application key) with the named issues. */
    static int create(String appKey, String key, String... issueNames) throws Exception {
        // All issues go on one item under the record key and app key given, and each is marked
        // high importance.
        RemediationTask task = new RemediationTask();
        task.setName("task " + appKey);
        task.setApplication("SAS MDM");
        task.setSubjectArea(type.getType());
        RemediationItem item = new RemediationItem();
        item.setName("record " + appKey);
        item.setKey(key);
        item.setAppKey(appKey);
        for (String name : issueNames) {
            RemediationIssue issue = new RemediationIssue();
            issue.setName(name);
            issue.setImportance("high");
            item.getIssues().add(issue);
        }
        task.setItems(new ArrayList<RemediationItem>(Arrays.asList(item)));
        // Created as alice, and the task id must be positive.
        int taskId = ((Number) mdm("alice", "createRemediation", task, type)).intValue();
        assertTrue(taskId > 0);
        return taskId;
    }

    /** The issues of the remediation's one record, by id. */
    static List<RemediationIssue> issues(int taskId) throws Exception {
        RemediationTask task = (RemediationTask) TestApp.call("alice", "RemediationService.getRemediationTask", taskId);
        List<RemediationIssue> issues = new ArrayList<RemediationIssue>(task.getItems().get(0).getIssues());
        // Sorted by id, so index 0 is the first issue created.
        issues.sort((a, b) -> a.getId() - b.getId());
        return issues;
    }

    static List<RemediationIssue> refresh(String user, int... issueIds) throws Exception {
        List<RemediationIssue> issues = new ArrayList<RemediationIssue>();
        for (int id : issueIds) {
            // Stubs holding only the id, for the server to fill in.
            RemediationIssue issue = new RemediationIssue();
            issue.setId(id);
            issues.add(issue);
        }
        List<RemediationIssue> result = (List<RemediationIssue>) mdm(user, "refreshRemediationIssues", issues);
        // One answer per id asked, in the order asked.
        assertEquals(issueIds.length, result.size());
        return result;
    }

    static List<String> statuses(List<RemediationIssue> issues) {
        return issues.stream().map(i -> i.getStatus()).collect(Collectors.toList());
    }
}
