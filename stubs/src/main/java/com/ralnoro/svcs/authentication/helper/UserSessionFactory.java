// Stand-in for the platform's user session factory, read from Spring Security's sign-in.
package com.ralnoro.svcs.authentication.helper;

import com.ralnoro.services.security.ApplicationAuthorization;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.svcs.authorization.client.AuthorityType;
import com.ralnoro.svcs.authorization.client.TypedGrantedAuthority;

import java.util.HashMap;
import java.util.Map;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContext;

/**
 * Builds the user context of the signed-in user. Capabilities come from the user's
 * {@code CAP_x} authorities (see {@link TypedGrantedAuthority}); the stand-in grants them in
 * every application alike.
 */
public class UserSessionFactory {

    public UserContextInterface getLocalUser(SecurityContext securityContext) {
        return new LocalUser(securityContext.getAuthentication());
    }

    private static final class LocalUser implements UserContextInterface {

        private final String name;
        private final Map<String, ApplicationAuthorization> granted = new HashMap<String, ApplicationAuthorization>();

        LocalUser(Authentication authentication) {
            name = authentication.getName();
            for (GrantedAuthority authority : authentication.getAuthorities()) {
                TypedGrantedAuthority typed = TypedGrantedAuthority.forAuthority(authority.getAuthority());
                if (typed.getAuthorityType() == AuthorityType.PRIVILEGE) {
                    granted.put(typed.getAuthority(), new ApplicationAuthorization(typed.getAuthority(), true));
                }
            }
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Map<String, ApplicationAuthorization> getGrantedApplicationActions(String[] applicationNames) {
            return new HashMap<String, ApplicationAuthorization>(granted);
        }
    }
}
