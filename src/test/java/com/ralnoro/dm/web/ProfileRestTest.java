/*
 * Drives the profile, comment, preference and index routes through TestApp.http as user "alice",
 * after writing job folders by hand under the profile folder that the settings name. Each job
 * folder holds a job.json and numbered report files such as 1.json and 2.json. The tests then
 * check the JSON, status codes and files that the routes give back. The access test instead calls
 * checkUser directly on an anonymous AbstractUserController, with the Spring security context set
 * and then cleared.
 */
package com.ralnoro.dm.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnoro.dm.shared.rest.wip.AbstractUserController;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Random;

import org.junit.Test;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The REST routes of the profile jobs, comments, preferences and index pages, on profile job files written
 * into the folder the settings name.
 */
public class ProfileRestTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * A random id from 1000000 to 1999999 for each test instance, so each run writes into job
     * folders of its own; job+1 to job+3 are also used.
     */
    private final int job = 1000000 + new Random().nextInt(1000000);

    @Test
    public void listsReadsAndDeletesProfileJobsAndReports() throws Exception {
        write(job, "job.json", "{'name': 'Customers', 'description': 'd'}");
        // Report 1 holds CUSTOMERS with 900 rows, and report 2 holds CUSTOMERS with 1000 rows plus
        // ORDERS, which exists only in report 2.
        write(job, "1.json", "{'runDate': '2014-05-01T10:00:00.000Z', 'tables': [" + table(900, "{'nullCount': 0}") + "]}");
        write(job, "2.json", "{'runDate': '2014-06-01T10:00:00.000Z', 'tables': [" + table(1000, "{'uniqueCount': 1000}")
                + ", {'id': 2, 'schema': 'dbo', 'name': 'ORDERS', 'rowCount': 5}]}");
        write(job + 1, "job.json", "{'name': 'b'}");
        write(job + 2, "job.json", "{'name': 'c'}");

        // reportIds lists both report files of the job, [1,2].
        assertTrue(get("/rest/profileobjects/").toString().contains(
                "{\"id\":" + job + ",\"name\":\"Customers\",\"description\":\"d\",\"reportIds\":[1,2]}"));
        assertEquals("true", get("/rest/profilereport/file/job/test?jobid=" + job).toString());
        // Folder job+3 was never written, so the job test answers 404 rather than false.
        assertEquals("404", http("GET", "/rest/profilereport/file/job/test?jobid=" + (job + 3), null)[0]);
        // With no report id given, the latest is report 2, and populatetables=false sends tables
        // as null.
        JsonNode latest = get("/rest/profilereport/" + job + "/job?populatetables=false");
        assertEquals(2, latest.get("id").asInt());
        assertTrue(latest.get("tables").isNull());
        assertEquals(900, get("/rest/profilereport/" + job + "/report?id=1").at("/tables/0/rowCount").asInt());
        // The field lookup uses the latest report, so ID in table 1 carries report 2's uniqueCount
        // of 1000.
        assertEquals(1000, get("/rest/profilereport/" + job + "/table/1/field/ID").at("/metrics/uniqueCount").asInt());
        JsonNode history = get("/rest/profilereport/" + job + "/history?reportId=2");
        // CUSTOMERS is found in reports 2 and 1, giving two versions; ORDERS, the second table, is
        // found only in report 2.
        assertEquals(2, history.at("/0/versions").size());
        assertEquals("ORDERS", history.at("/1/name").asText());
        // Five versions are asked for, but only two exist, newest first, so index 1 is report 1.
        JsonNode versions = get("/rest/profilereport/" + job + "/schema/dbo/table/CUSTOMERS/history?reportId=2&versions=5");
        assertEquals(1, versions.at("/1/reportId").asInt());
        // Without reportId both routes fall back to the latest report, 2, so they must give the
        // same answers.
        assertEquals(history, get("/rest/profilereport/" + job + "/history"));
        assertEquals(versions, get("/rest/profilereport/" + job + "/schema/dbo/table/CUSTOMERS/history?versions=5"));

        assertEquals("204", http("DELETE", "/rest/profilereport/?jobId=" + job, "[1]")[0]);
        assertFalse(new File(folder(), job + "/1.json").exists());
        assertEquals("204", http("DELETE", "/rest/profileobjects/?jobid=" + (job + 1), null)[0]);
        // Only the jobs that existed come back, in the order sent: job+2 and job, while job+3 is
        // left out.
        assertEquals("[" + (job + 2) + "," + job + "]",
                http("DELETE", "/rest/profileobjects/jobs", "[" + (job + 2) + "," + (job + 3) + "," + job + "]")[1]);
        // Deleting a job removes its whole folder, not just job.json.
        assertFalse(new File(folder(), String.valueOf(job)).exists());
    }

    @Test
    public void keepsTheCommentsOfAJob() throws Exception {
        write(job, "job.json", "{'name': 'commented'}");
        String[] created = http("POST", "/rest/comments/" + job, "{\"text\": \"first\"}");
        assertEquals("201", created[0]);
        // The new comment's id comes from the 201 body and is needed for the update and the
        // delete.
        String id = JSON.readTree(created[1]).get("id").asText();
        http("PUT", "/rest/comments/" + job, "{\"id\": \"" + id + "\", \"text\": \"second\"}");
        JsonNode comments = get("/rest/comments/" + job);
        assertEquals("second", comments.at("/0/text").asText());
        // The author is the calling user, even though the posted JSON names none.
        assertEquals("alice", comments.at("/0/author").asText());
        assertEquals("204", http("DELETE", "/rest/comments/" + job + "/" + id, null)[0]);
        assertEquals(0, get("/rest/comments/" + job).size());
        assertEquals("204", http("DELETE", "/rest/profileobjects/?jobid=" + job, null)[0]);
    }

    @Test
    public void keepsEachUsersOwnPreferences() throws Exception {
        // The key carries the job number so that earlier runs' stored values cannot match it.
        String name = "color" + job;
        assertEquals("204", http("PUT", "/rest/users/alice/preferences", "{\"key\": \"" + name + "\", \"value\": \"blue\"}")[0]);
        // Of the two names asked for, only the stored one comes back, so "size" is left out.
        assertEquals("[{\"key\":\"" + name + "\",\"value\":\"blue\"}]",
                get("/rest/users/alice/preferences?name=" + name + "&name=size").toString());
        // Alice may neither write nor read bob's preferences.
        assertEquals("403", http("PUT", "/rest/users/bob/preferences", "{\"key\": \"x\", \"value\": \"y\"}")[0]);
        assertEquals("403", http("GET", "/rest/users/bob/preferences?name=x", null)[0]);
    }

    @Test
    public void showsTheIndexPagesWithTheExpiredSite() throws Exception {
        for (String page : new String[]{"/rest/", "/profile/"}) {
            String[] answer = http("GET", page, null);
            assertEquals(answer[1], "200", answer[0]);
            assertTrue(answer[1].contains("<th>userid</th><td>alice</td>"));
            assertTrue(answer[1].contains("<th>applicationName</th><td>Data Management Cnsle</td>"));
            assertTrue(answer[1].contains("<th>dataLoaderURL</th><td>http://localhost:8080/dm</td>"));
            // Both index pages show the settings table with setinitExpired set to true.
            assertTrue(answer[1].contains("<th>setinitExpired</th><td>true</td>"));
        }
    }

    @Test
    public void answersAnUnreadableReportWithAPlainServerError() throws Exception {
        write(job, "job.json", "{'name': 'broken'}");
        // Truncated JSON, so reading report 1 fails.
        write(job, "1.json", "{'runDate': ");
        String[] answer = http("GET", "/rest/profilereport/" + job + "/job", null);
        assertEquals("500", answer[0]);
        // The 500 body must not reveal the report file's name.
        assertFalse(answer[1].contains("1.json"));
        http("DELETE", "/rest/profileobjects/?jobid=" + job, null);
    }

    @Test
    public void letsAUserReachOnlyTheirOwnResources() {
        SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("alice", "alice"));
        try {
            assertEquals(null, refusal("alice"));
            // The user check compares names exactly, so "Alice" is refused for user alice.
            assertEquals("InvalidUserException", refusal("Alice"));
            SecurityContextHolder.clearContext();
            // With the context cleared there is no authentication, which gives a different
            // exception.
            assertEquals("NoUserProvidedException", refusal("alice"));
        } finally {
            SecurityContextHolder.clearContext();
        }
    }

    private static String refusal(final String userId) {
        try {
            // The instance initializer of an anonymous subclass reaches the protected checkUser
            // without a real controller.
            new AbstractUserController() {
                {
                    checkUser(userId);
                }
            };
            return null;
        } catch (RuntimeException refused) {
            return refused.getClass().getSimpleName();
        }
    }

    private static String table(int rows, String metrics) {
        // Single quotes keep the JSON short; write turns them into double quotes.
        return "{'id': 1, 'schema': 'dbo', 'name': 'CUSTOMERS', 'rowCount': " + rows
                + ", 'fields': [{'name': 'ID', 'type': 'integer', 'metrics': " + metrics + "}]}";
    }

    /** The folder of the profile jobs, as the application reads it from its settings. */
    private static File folder() throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream("src/main/webapp/WEB-INF/dm.properties")) {
            settings.load(in);
        }
        // A dm.profile.folder system property wins over the value in dm.properties.
        return new File(System.getProperty("dm.profile.folder", settings.getProperty("dm.profile.folder")));
    }

    private static void write(int jobId, String name, String json) throws Exception {
        File dir = new File(folder(), String.valueOf(jobId));
        // mkdirs also creates a missing profile folder, and does nothing when the folder is
        // already there.
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), json.replace('\'', '"').getBytes("UTF-8"));
    }

    private static String[] http(String method, String path, String json) throws Exception {
        return TestApp.http("alice", method, path, json);
    }

    private static JsonNode get(String path) throws Exception {
        String[] answer = http("GET", path, null);
        // The body is the assertion message, so a failed call shows the server's answer.
        assertEquals(answer[1], "200", answer[0]);
        return JSON.readTree(answer[1]);
    }
}
