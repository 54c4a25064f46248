// Stand-in for the platform's authorization client service.
package com.ralnoro.svcs.authorization.client;

import org.springframework.security.core.userdetails.UserDetails;

/**
 * Gives the signed-in user's details with typed authorities.
 */
public interface AuthorizationService {

    UserDetails getUserDetails();
}
