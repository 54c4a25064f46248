// Stand-in for the platform's identity and user information services, read from the sign-in
// settings file that also feeds Spring Security's in-memory users.
package com.ralnoro.svcs.identity.client;

import com.ralnoro.svcs.authorization.client.AuthorityType;
import com.ralnoro.svcs.authorization.client.TypedGrantedAuthority;
import com.ralnoro.svcs.userinfo.client.UserInfoServiceInterface;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.memory.UserAttribute;
import org.springframework.security.core.userdetails.memory.UserAttributeEditor;

/**
 * Users, groups and capabilities from the properties that Spring Security's
 * {@code InMemoryUserDetailsManager(Properties)} reads ({@code user=password,authority,...,enabled};
 * see {@link TypedGrantedAuthority} for how authorities are read). The file holds no full names
 * or titles: a user's display name is the user name and the title is unknown (null).
 */
public class InMemoryUserDirectory implements IdentityInformationService, UserInfoServiceInterface {

    private final Map<String, UserAttribute> users = new TreeMap<String, UserAttribute>();

    public InMemoryUserDirectory(Properties userProperties) {
        for (String name : userProperties.stringPropertyNames()) {
            UserAttributeEditor editor = new UserAttributeEditor();
            editor.setAsText(userProperties.getProperty(name));
            UserAttribute attribute = (UserAttribute) editor.getValue();
            if (attribute != null) {
                users.put(name, attribute);
            }
        }
    }

    @Override
    public Set<Group> getAllGroups() {
        Set<Group> groups = new LinkedHashSet<Group>();
        for (String name : users.keySet()) {
            groups.addAll(getGroupsForUser(name));
        }
        return groups;
    }

    @Override
    public Set<Group> searchGroups(String text) {
        Set<Group> groups = new LinkedHashSet<Group>();
        for (Group group : getAllGroups()) {
            if (group.getDisplayName().toLowerCase().contains(text.toLowerCase())) {
                groups.add(group);
            }
        }
        return groups;
    }

    @Override
    public Set<Group> getGroupsForUser(String userName) {
        Set<Group> groups = new LinkedHashSet<Group>();
        for (TypedGrantedAuthority authority : authorities(userName, AuthorityType.GROUP)) {
            groups.add(new Group(authority.getAuthority()));
        }
        return groups;
    }

    @Override
    public User getUser(String userName) {
        return users.containsKey(userName) ? new User(userName, null) : null;
    }

    /** Enabled users holding at least one of the capabilities, user name to display name. */
    @Override
    public Map<String, String> getCapableUsers(List<String> capabilities) {
        Map<String, String> capable = new LinkedHashMap<String, String>();
        for (Map.Entry<String, UserAttribute> user : users.entrySet()) {
            if (!user.getValue().isEnabled()) {
                continue;
            }
            for (TypedGrantedAuthority capability : authorities(user.getKey(), AuthorityType.PRIVILEGE)) {
                if (capabilities.contains(capability.getAuthority())) {
                    capable.put(user.getKey(), getUser(user.getKey()).getDisplayName());
                    break;
                }
            }
        }
        return capable;
    }

    private Set<TypedGrantedAuthority> authorities(String userName, AuthorityType type) {
        Set<TypedGrantedAuthority> found = new LinkedHashSet<TypedGrantedAuthority>();
        UserAttribute user = users.get(userName);
        if (user != null) {
            for (GrantedAuthority authority : user.getAuthorities()) {
                TypedGrantedAuthority typed = TypedGrantedAuthority.forAuthority(authority.getAuthority());
                if (typed.getAuthorityType() == type) {
                    found.add(typed);
                }
            }
        }
        return found;
    }
}
