// Stand-in for the platform's user information service.
package com.ralnoro.svcs.userinfo.client;

import java.util.List;
import java.util.Map;

/**
 * Finds users by capability.
 */
public interface UserInfoServiceInterface {

    /**
     * The users holding at least one of the capabilities: user name to display name.
     */
    Map<String, String> getCapableUsers(List<String> capabilities);
}
