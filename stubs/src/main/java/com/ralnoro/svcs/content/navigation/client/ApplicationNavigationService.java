// Stand-in for the platform's content navigation service: the content tree holds the
// applications of the configuration service.
package com.ralnoro.svcs.content.navigation.client;

import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.content.framework.client.ObjectNotFoundException;

import java.util.ArrayList;
import java.util.List;

/**
 * A content tree built on each look-up from the configuration service: folder
 * {@code /System/Applications} holds one node (object type {@link #APPLICATION_TYPE}) per
 * application name.
 */
public class ApplicationNavigationService implements NavigationService {

    public static final long APPLICATION_TYPE = 1L;

    private final ConfigurationServiceInterface configurationService;

    public ApplicationNavigationService(ConfigurationServiceInterface configurationService) {
        this.configurationService = configurationService;
    }

    @Override
    public List<NavigationNode> getChildren(ContainerNode folder) throws ObjectNotFoundException {
        if (folder == null) {
            throw new ObjectNotFoundException("No such folder");
        }
        return new ArrayList<NavigationNode>(folder.getChildren());
    }

    @Override
    public NavigationNode getObjectByPath(String path, long objectType) {
        NavigationNode node = buildTree();
        for (String name : path.split("/")) {
            if (name.isEmpty()) {
                continue;
            }
            NavigationNode child = null;
            if (node instanceof ContainerNode) {
                for (NavigationNode candidate : ((ContainerNode) node).getChildren()) {
                    if (candidate.getContentObject().getName().equals(name)) {
                        child = candidate;
                    }
                }
            }
            if (child == null) {
                return null;
            }
            node = child;
        }
        return node.getObjectType() == objectType ? node : null;
    }

    private ContainerNode buildTree() {
        ContainerNode root = new ContainerNode("", "/");
        ContainerNode system = new ContainerNode("System", "/System");
        ContainerNode applications = new ContainerNode("Applications", "/System/Applications");
        root.getChildren().add(system);
        system.getChildren().add(applications);
        for (String name : configurationService.getApplicationNames()) {
            applications.getChildren().add(new NavigationNode(APPLICATION_TYPE, name, "/System/Applications/" + name));
        }
        return root;
    }
}
