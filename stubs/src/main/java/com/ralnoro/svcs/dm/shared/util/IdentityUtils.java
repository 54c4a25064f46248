// Stand-in for the platform's identity helper of the DM applications.
package com.ralnoro.svcs.dm.shared.util;

import com.ralnoro.svcs.authentication.helper.UserSessionFactory;

import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Names the signed-in user.
 */
public class IdentityUtils {

    /**
     * The name of the user signed in on the given security context (the current thread's when
     * null), or the default name when nobody is signed in.
     */
    public String getUsername(UserSessionFactory userSessionFactory, SecurityContext securityContext, String defaultName) {
        SecurityContext context = securityContext != null ? securityContext : SecurityContextHolder.getContext();
        if (context.getAuthentication() == null) {
            return defaultName;
        }
        return userSessionFactory.getLocalUser(context).getName();
    }
}
