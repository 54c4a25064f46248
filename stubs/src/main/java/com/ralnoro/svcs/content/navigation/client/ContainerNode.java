// Stand-in for the platform's content navigation: a folder of the content tree.
package com.ralnoro.svcs.content.navigation.client;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder node (object type {@link #FOLDER_TYPE}) with its children.
 */
public class ContainerNode extends NavigationNode {

    public static final long FOLDER_TYPE = 28L;

    private final List<NavigationNode> children = new ArrayList<NavigationNode>();

    public ContainerNode(String name, String navigationPath) {
        super(FOLDER_TYPE, name, navigationPath);
    }

    List<NavigationNode> getChildren() {
        return children;
    }
}
