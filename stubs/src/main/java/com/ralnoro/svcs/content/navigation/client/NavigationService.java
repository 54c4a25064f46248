// Stand-in for the platform's content navigation service.
package com.ralnoro.svcs.content.navigation.client;

import com.ralnoro.svcs.content.framework.client.ObjectNotFoundException;

import java.util.List;

/**
 * Walks the content tree.
 */
public interface NavigationService {

    /** The children of a folder; throws when there is no such folder. */
    List<NavigationNode> getChildren(ContainerNode folder) throws ObjectNotFoundException;

    /** The node at the path with the given object type, or null when there is none. */
    NavigationNode getObjectByPath(String path, long objectType);
}
