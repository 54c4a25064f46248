// Stand-in for the platform's authorization service, read from Spring Security's sign-in.
package com.ralnoro.svcs.authorization.client;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Answers the user signed in on the current thread, with each of the authorities given at
 * sign-in turned into a {@link TypedGrantedAuthority}. The password is not handed out.
 */
public class SecurityContextAuthorizationService implements AuthorizationService {

    @Override
    public UserDetails getUserDetails() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        Set<GrantedAuthority> authorities = new LinkedHashSet<GrantedAuthority>();
        for (GrantedAuthority authority : authentication.getAuthorities()) {
            authorities.add(TypedGrantedAuthority.forAuthority(authority.getAuthority()));
        }
        return new SignedInUser(authentication.getName(), authorities);
    }

    /**
     * A signed-in user: enabled, unlocked and unexpired, since sign-in succeeded. Its authority
     * set is a plain hash set, so look-ups use TypedGrantedAuthority's equality (name and type).
     */
    private static final class SignedInUser implements UserDetails {

        private static final long serialVersionUID = 1L;

        private final String username;
        private final Set<GrantedAuthority> authorities;

        SignedInUser(String username, Set<GrantedAuthority> authorities) {
            this.username = username;
            this.authorities = authorities;
        }

        @Override
        public Collection<? extends GrantedAuthority> getAuthorities() {
            return authorities;
        }

        @Override
        public String getPassword() {
            return null;
        }

        @Override
        public String getUsername() {
            return username;
        }

        @Override
        public boolean isAccountNonExpired() {
            return true;
        }

        @Override
        public boolean isAccountNonLocked() {
            return true;
        }

        @Override
        public boolean isCredentialsNonExpired() {
            return true;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }
    }
}
