/*
 * Starts an embedded Apache FtpServer with user "depot" whose home is a temporary folder, then
 * runs DepotMover in a separate JVM against it and checks the exit status, the printed messages
 * and the copied bytes. The server starts once before all tests and stops after them. Each test
 * creates its own destination folder under the FTP home first.
 */
package com.ralnoro.dm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs DepotMover as a user would, in its own JVM, against an FTP server on port 21 of localhost.
 */
public class DepotMoverTest {

    /**
     * As a class rule, the folder is created before the server starts and deleted after the last
     * test; it also holds each run's input and output files.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static FtpServer server;
    private static File home;
    private static File depot;
    /**
     * Expected messages are built through this rather than written as literal text.
     */
    private static final DMResource bundle = new DMResource(DepotMover.class);

    @BeforeClass
    public static void startServer() throws Exception {
        home = tmp.newFolder("ftphome");
        depot = tmp.newFolder("depot");
        // Nested folders, so the copy must create sub-folders on the server.
        new File(depot, "a/b").mkdirs();
        new File(depot, "c").mkdirs();
        Files.write(new File(depot, "top.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(depot, "a/one.txt").toPath(), "one".getBytes(StandardCharsets.UTF_8));
        // With seed 7 the content is the same on every run; 5 + 3 + 200000 + 0 bytes make the
        // 200,008 that the statistics message must report for 4 files.
        byte[] big = new byte[200000];
        new Random(7).nextBytes(big);
        Files.write(new File(depot, "a/b/big.bin").toPath(), big);
        new File(depot, "c/empty.txt").createNewFile();

        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        // No run passes a port, so the server listens on the standard FTP port of localhost.
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("depot");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        // Without write permission the user could not create folders or upload files.
        user.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
        users.save(user);
        factory.setUserManager(users);
        server = factory.createServer();
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Runs DepotMover with this JVM and class path and returns the exit status, standard output
     * and standard error as strings, in that order.
     */
    private static String[] run(String input, boolean console, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), DepotMover.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // With -e, script returns the program's exit status, and the program's output, errors
        // included, arrives through the terminal in out, so console runs check only r[1].
        if (console) {
            // script gives the program a terminal, so it asks its questions on the console
            cmd = Arrays.asList("script", "-qec", String.join(" ", cmd), "/dev/null");
        }
        // An empty input gives the program an immediate end of input.
        File in = tmp.newFile();
        Files.write(in.toPath(), input.getBytes(StandardCharsets.UTF_8));
        File out = tmp.newFile();
        File err = tmp.newFile();
        Process p = new ProcessBuilder(cmd).redirectInput(in).redirectOutput(out).redirectError(err).start();
        // Fails the test rather than waiting forever if the program is still asking for input.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return new String[]{String.valueOf(p.exitValue()),
                new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8),
                new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8)};
    }

    /**
     * The FTP path /all maps to home/all, so each depot file is compared byte for byte with its
     * copy under the user's home.
     */
    private static void assertCopied(String destdir) throws Exception {
        for (String f : new String[]{"top.txt", "a/one.txt", "a/b/big.bin", "c/empty.txt"}) {
            assertArrayEquals(f, Files.readAllBytes(new File(depot, f).toPath()),
                    Files.readAllBytes(new File(home, destdir + "/" + f).toPath()));
        }
    }

    @Test
    public void copiesTheDepotGivenAllOptions() throws Exception {
        // The destination must exist beforehand; the badCWD case shows that a missing one ends
        // with status 1.
        new File(home, "all").mkdir();
        String[] r = run("", false, "-hostname", "localhost", "-userid", "depot", "-password", "secret",
                "-depot", depot.getAbsolutePath(), "-destdir", "/all");
        // Standard error is the assertion message, so a failure shows why the program stopped.
        assertEquals(r[2], "0", r[0]);
        assertCopied("all");
        assertTrue(r[1], r[1].contains(bundle.messageString("DepotMover.filescanFinished.txt")));
        assertTrue(r[1], r[1].contains(bundle.messageString("Stats.allFilesFound.txt", 4, "200,008")));
        assertTrue(r[1], r[1].contains(bundle.messageString("DepotMover.done.txt", "localhost")));
    }

    @Test
    public void asksOnTheConsoleUntilTheOptionsAreConfirmed() throws Exception {
        new File(home, "asked").mkdir();
        // the depot given does not exist: the program says so, asks again and takes the new answer
        String[] r = run("\n\n\n" + depot.getAbsolutePath() + "\n\n", true, "-hostname", "localhost",
                "-userid", "depot", "-password", "secret", "-depot", "/no/such/depot", "-destdir", "/asked");
        assertEquals(r[1], "0", r[0]);
        // The message names the depot path exactly as it was given.
        assertTrue(r[1], r[1].contains(bundle.messageString("DestHost.badSourceDir.txt", "/no/such/depot")));
        assertTrue(r[1], r[1].contains(bundle.messageString("DepotMover.askForOptions.txt")));
        assertCopied("asked");
    }

    @Test
    public void withoutConsoleBadOptionsEndWithStatus1() throws Exception {
        String d = depot.getAbsolutePath();
        // Each row gives the message key, its argument (null when the message takes none), then
        // hostname, password, depot and destdir.
        String[][] cases = {
                {"DestHost.badSourceDir.txt", "/no/such/depot", "localhost", "secret", "/no/such/depot", "/"},
                {"DestHost.badHostName.txt", "no-such-host.invalid", "no-such-host.invalid", "secret", d, "/"},
                {"FTPConnection.loginFailed.txt", null, "localhost", "wrong", d, "/"},
                {"DestHost.badCWD.txt", "/missing", "localhost", "secret", d, "/missing"},
        };
        for (String[] c : cases) {
            String[] r = run("", false, "-hostname", c[2], "-userid", "depot", "-password", c[3],
                    "-depot", c[4], "-destdir", c[5]);
            assertEquals(c[0], "1", r[0]);
            String message = c[1] == null ? bundle.messageString(c[0]) : bundle.messageString(c[0], c[1]);
            // Without a console, errors go to standard error, r[2].
            assertTrue(r[2], r[2].contains(message));
        }
        // options missing and no console to ask for them
        assertEquals("1", run("", false, "-hostname", "localhost")[0]);
    }

    @Test
    public void helpPrintsTheUsageAndEnds() throws Exception {
        // Usage goes to standard output, yet the status is 1, just as for bad options.
        String[] r = run("", false, "-help", "-hostname", "localhost");
        assertEquals("1", r[0]);
        assertTrue(r[1], r[1].contains(bundle.messageString("DepotMover.usage.txt")));
    }
}
