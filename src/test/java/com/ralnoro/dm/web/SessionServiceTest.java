/*
 * Drives the session and URL lookup services end to end through TestApp, each test acting as a
 * named user over one AMF connection or a single call. The tests pin down what each user sees:
 * alice's authorities and session timeout, the modules that admin, bob and carol get with and
 * without a modules.xml file on disk, the created and destroyed callbacks passed on by the
 * listener proxy, directive URL lookup, and authority checks by name and type. Connections are
 * closed in finally blocks. The modules.xml test removes its file afterwards, so other tests see
 * the settings-based module list.
 */
package com.ralnoro.dm.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.dm.common.server.util.CommonHelperUtil;
import com.ralnoro.dm.services.session.spi.model.DMAuthority;
import com.ralnoro.dm.services.session.spi.model.DMSessionDetails;
import com.ralnoro.dm.services.session.spi.model.DMUserDetails;
import com.ralnoro.dm.services.session.spi.model.ISessionData;
import com.ralnoro.dm.services.session.spi.model.ISessionEventListener;
import com.ralnoro.dm.services.session.spi.model.ModuleDescription;
import com.ralnoro.dm.services.session.spi.model.User;
import com.ralnoro.dm.services.session.util.SessionServiceListenerProxy;
import com.ralnoro.svcs.authorization.client.AuthorityType;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;

import flex.messaging.io.amf.client.AMFConnection;

/**
 * SessionService and UrlLookupService as the Flex shell calls them over AMF.
 */
public class SessionServiceTest {

    @Test
    public void answersTheSignedInUserAndTheSession() throws Exception {
        // Every call on this one connection runs in the same server session, so the interval set
        // further down is the one the later reads return.
        AMFConnection amf = TestApp.connect("alice");
        try {
            assertEquals("alice", ((User) amf.call("SessionService.getUser")).getName());
            assertEquals("alice", ((User) amf.call("SessionService.validateUserPrincipal")).getUsername());
            assertEquals("alice", ((User) amf.call("SessionService.hasActiveSession")).getName());
            DMUserDetails details = (DMUserDetails) amf.call("SessionService.getDMUserDetails");
            // Each authority becomes a "name:type" string, and both sides are compared as sorted
            // sets, so the order in which the server lists them does not matter.
            List<String> authorities = new ArrayList<String>();
            for (DMAuthority authority : details.getAuthorities()) {
                authorities.add(authority.getName() + ":" + authority.getAuthorityType());
            }
            assertEquals(new TreeSet<String>(Arrays.asList("MDM_STEWARDS:3", "ViewApplication:2", "IssueManagement:2")),
                    new TreeSet<String>(authorities));
            // The value is read back both from getMaxInactiveInterval and from the session
            // details' timeout, so the two must agree.
            amf.call("SessionService.setMaxInactiveInterval", 1234);
            assertEquals(1234, ((Number) amf.call("SessionService.getMaxInactiveInterval")).intValue());
            assertEquals(1234, ((DMSessionDetails) amf.call("SessionService.getDMSessionDetails")).getTimeoutInSeconds());
            // the platform's user context and the session data go out as untyped objects
            amf.setInstantiateTypes(false);
            // With type instantiation off, the objects arrive as maps keyed by property name,
            // hence the lookups of "name" and "id".
            assertEquals("alice", ((Map<?, ?>) amf.call("SessionService.getUserContext")).get("name"));
            assertNotNull(((Map<?, ?>) amf.call("SessionService.getSessionData")).get("id"));
        } finally {
            amf.close();
        }
        // fail() raises an AssertionError, which catch (Exception) does not catch, so a call that
        // succeeds for "nobody" still fails the test.
        try {
            TestApp.call("nobody", "SessionService.validateUserPrincipal");
            fail("an unknown user is let in");
        } catch (Exception refused) {
            // HTTP Basic refuses the call before the service
        }
    }

    @Test
    public void describesTheModulesFromTheSettingsOrFromModulesXml() throws Exception {
        // Called with no extra argument, admin gets the settings-based modules, with the mdm
        // module first.
        ModuleDescription[] modules = modules("admin", "SessionService.getModuleDescriptions");
        assertEquals("MDM 4.1", modules[0].name);
        assertEquals("Data Remediation", modules[1].name);
        assertEquals("mdm", modules[0].source);
        // outside the console, the plugin container's link is added to the module's own
        assertEquals(2, modules[0].thirdPartyLinks.size());
        assertTrue(modules[0].grantedCapabilities.containsKey("IssueAdministration"));
        // With the console's name passed in, the same two modules come back, but the first keeps
        // only its own link, the dm base URL.
        modules = modules("admin", "SessionService.getModuleDescriptions", "Data Management Cnsle");
        assertEquals(2, modules.length);
        assertEquals(1, modules[0].thirdPartyLinks.size());
        assertEquals("http://localhost:8080/dm/", modules[0].thirdPartyLinks.get(0).url);
        // bob sees the same modules as plain names, and the first of them is his default.
        assertEquals(Arrays.asList("MDM 4.1", "Data Remediation"),
                Arrays.asList((Object[]) TestApp.call("bob", "SessionService.getActiveWebStudioModules")));
        assertEquals("MDM 4.1", TestApp.call("bob", "SessionService.getDefaultWebStudioModule"));
        // carol may view no application
        assertEquals(0, ((Object[]) TestApp.call("carol", "SessionService.getModuleDescriptions")).length);

        // The relative path resolves against the working directory, which the test expects to be
        // the project root.
        File conf = new File("src/main/webapp/WEB-INF/conf");
        File xml = new File(conf, "modules.xml");
        // mkdir returns false when conf already exists, and then the cleanup deletes only the xml
        // file and leaves the directory in place.
        boolean made = conf.mkdir();
        Files.write(xml.toPath(), ("<modules><module name=\"profile\" displayName=\"Profiling\" isFixedTab=\"true\">"
                + "<thirdPartyLink label=\"Home\" url=\"http://localhost/\"/><property name=\"k\" value=\"v\"/>"
                + "</module></modules>").getBytes("UTF-8"));
        try {
            // carol had no modules from the settings, so getting this single module shows that the
            // file's list replaced the settings-based one.
            modules = modules("carol", "SessionService.getModuleDescriptions");
            assertEquals(1, modules.length);
            assertEquals("Profiling", modules[0].displayName);
            assertTrue(modules[0].isFixedTab);
            assertEquals("Home", modules[0].thirdPartyLinks.get(0).label);
            assertEquals("v", modules[0].applicationConfigurationProperties.get("k"));
        } finally {
            xml.delete();
            if (made) {
                conf.delete();
            }
        }
    }

    /**
     * AMF returns an Object[], and Arrays.copyOf with the array class yields a typed array; it
     * throws ArrayStoreException if any element is not a ModuleDescription.
     */
    private static ModuleDescription[] modules(String user, String operation, Object... args) throws Exception {
        Object[] modules = (Object[]) TestApp.call(user, operation, args);
        return Arrays.copyOf(modules, modules.length, ModuleDescription[].class);
    }

    @Test
    public void tellsTheRegisteredListenersOfSessionsCreatedAndDestroyed() throws Exception {
        // Both lists are filled from callbacks that may run on other threads, so the listener's
        // methods are synchronized, and the test reads the lists inside synchronized (listener).
        final List<String> created = new ArrayList<String>();
        final List<String> destroyed = new ArrayList<String>();
        ISessionEventListener listener = new ISessionEventListener() {
            public synchronized void onSessionCreated(ISessionData sessionData) {
                created.add(sessionData.getId());
            }

            public synchronized void onSessionDestroyed(ISessionData sessionData) {
                destroyed.add(sessionData.getId());
            }
        };
        SessionServiceListenerProxy proxy = TestApp.bean(SessionServiceListenerProxy.class);
        // The listener is registered before connecting so that the first session's creation is
        // seen, and it is unregistered in finally so that later tests do not feed it.
        proxy.registerListener(listener);
        AMFConnection amf = TestApp.connect("bob");
        try {
            // The first call creates the session, which gives one created event, and shortens its
            // life to 1 second; the 2100 ms sleep outlasts that.
            amf.call("SessionService.setMaxInactiveInterval", 1);
            assertEquals(1, created.size());
            Thread.sleep(2100);
            // the expired session ends on this call; a new one starts
            assertEquals(1800, ((Number) amf.call("SessionService.getMaxInactiveInterval")).intValue());
        } finally {
            amf.close();
            proxy.unregisterListener(listener);
        }
        // One session ended and two began: destroyed must hold exactly the first created id.
        synchronized (listener) {
            assertEquals(created.subList(0, 1), destroyed);
            assertEquals(2, created.size());
        }
    }

    @Test
    public void looksUpTheUrlOfADirective() throws Exception {
        String url = (String) TestApp.call("alice", "UrlLookupService.lookupUrl", "ProfileObjects");
        assertEquals("http://localhost:8080/dm/rest/profileobjects/", url);
        // The substring from "/rest/" turns the absolute URL into "/rest/profileobjects/", and the
        // test fetches it to prove the looked-up URL is served.
        assertEquals("200", TestApp.http("alice", "GET", url.substring(url.indexOf("/rest/")), null)[0]);
        assertNull(TestApp.call("alice", "UrlLookupService.lookupUrl", "NoSuchDirective"));
    }

    @Test
    public void checksAnAuthorityByNameAndType() throws Exception {
        // A check passes only when both name and type match: ViewApplication holds for bob as a
        // privilege but not as a group, MDM_USERS as a group but not as a role.
        AMFConnection amf = TestApp.connect("bob");
        try {
            assertEquals(true, amf.call("SessionService.checkAuthority", "ViewApplication", AuthorityType.PRIVILEGE.name()));
            assertEquals(false, amf.call("SessionService.checkAuthority", "ViewApplication", AuthorityType.GROUP.name()));
            assertEquals(true, amf.call("SessionService.checkAuthority", "MDM_USERS", AuthorityType.GROUP.name()));
            assertEquals(false, amf.call("SessionService.checkAuthority", "MDM_USERS", AuthorityType.ROLE.name()));
            // bob is refused IssueManagement as a privilege, although alice holds it.
            assertEquals(false, amf.call("SessionService.checkAuthority", "IssueManagement", AuthorityType.PRIVILEGE.name()));
        } finally {
            amf.close();
        }
    }

    @Test
    public void findsAnEntryInADelimitedList() {
        // The entry matches despite the spaces around it in the list; a case difference ("mdm"
        // against "MDM") does not match, and a null list yields false.
        assertTrue(CommonHelperUtil.isStringInDelimitedList("Data Management Cnsle", "MDM, Data Management Cnsle ", ","));
        assertTrue(CommonHelperUtil.isStringInDelimitedList("b", "a|b", "|"));
        assertFalse(CommonHelperUtil.isStringInDelimitedList("mdm", "MDM", ","));
        assertFalse(CommonHelperUtil.isStringInDelimitedList("a", null, ","));
    }
}
