// Stand-in for the platform's content navigation: the object a navigation node shows.
package com.ralnoro.svcs.content.navigation.client;

/**
 * A named content object.
 */
public class ContentObject {

    private final String name;

    public ContentObject(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
