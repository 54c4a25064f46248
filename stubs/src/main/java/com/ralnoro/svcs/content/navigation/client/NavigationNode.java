// Stand-in for the platform's content navigation: one node of the content tree.
package com.ralnoro.svcs.content.navigation.client;

/**
 * A node of the content tree: its object, the object's type number and its path in the tree.
 */
public class NavigationNode {

    private final long objectType;
    private final ContentObject contentObject;
    private final String navigationPath;

    public NavigationNode(long objectType, String name, String navigationPath) {
        this.objectType = objectType;
        this.contentObject = new ContentObject(name);
        this.navigationPath = navigationPath;
    }

    public long getObjectType() {
        return objectType;
    }

    public ContentObject getContentObject() {
        return contentObject;
    }

    public String getNavigationPath() {
        return navigationPath;
    }
}
