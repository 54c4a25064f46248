/*
 * Smoke-tests the started web application: as admin it reads the MDM metadata, the admin model and
 * the remediation metadata over AMF. It then checks that the REST profile objects route answers
 * 200 for admin and 401 both without a user and for an unknown one.
 */
package com.ralnoro.dm.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.dm.mdm.model.AdminMetadata;
import com.ralnoro.dm.mdm.model.instance.Metadata;
import com.ralnoro.dm.remediation.model.RemediationMetadata;

import org.junit.Test;


/**
 * The web application starts and answers its clients: the Flex services over AMF, the REST routes over HTTP,
 * each only for a known user.
 */
public class StartTest {

    @Test
    public void answersTheFlexServicesAndTheRestRoutesForAKnownUser() throws Exception {
        Metadata metadata = (Metadata) TestApp.call("admin", "MDMService.getMetadata");
        assertTrue(metadata.getLanguages().iterator().hasNext());
        AdminMetadata admin = (AdminMetadata) TestApp.call("admin", "MDMService.getAdminModel");
        assertTrue(admin.getDataTypes().size() > 0);
        RemediationMetadata remediation = (RemediationMetadata) TestApp.call("admin",
                "RemediationService.getRemediationMetadata");
        assertEquals("admin", remediation.currentUser.name);

        String[] objects = TestApp.http("admin", "GET", "/rest/profileobjects/", null);
        // The second element of the response array is passed as the assertion message, so a
        // failing status shows it.
        assertEquals(objects[1], "200", objects[0]);
        // A null user sends no credentials, and the route refuses the request just as it refuses
        // an unknown name.
        assertEquals("401", TestApp.http(null, "GET", "/rest/profileobjects/", null)[0]);
        assertEquals("401", TestApp.http("nobody", "GET", "/rest/profileobjects/", null)[0]);
    }
}
