// Stand-in for the platform's password recovery helper, read from Spring Security's sign-in.
package com.ralnoro.svcs.authentication.helper;

import com.ralnoro.services.connection.PasswordCredential;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;

/**
 * Recovers the signed-in user's name and password from the credentials of the sign-in. The
 * authentication manager must keep the credentials (erase-credentials="false"), else there is
 * nothing to recover and the answer is null.
 */
public class PasswordRecoveryUtil {

    public PasswordCredential recoverUserNameAndPassword(SecurityContext securityContext) {
        Authentication authentication = securityContext.getAuthentication();
        if (authentication == null || authentication.getCredentials() == null) {
            return null;
        }
        return new PasswordCredential(authentication.getName(), authentication.getCredentials().toString());
    }
}
