// Stand-in for the platform's user context: the signed-in user and the actions granted to them.
package com.ralnoro.services.user;

import com.ralnoro.services.security.ApplicationAuthorization;

import java.util.Map;

/**
 * The signed-in user as seen by the applications.
 */
public interface UserContextInterface {

    String getName();

    /**
     * The actions granted to this user in the named applications, keyed by action name.
     */
    Map<String, ApplicationAuthorization> getGrantedApplicationActions(String[] applicationNames);
}
