// Stand-in for the platform's directive service.
package com.ralnoro.svcs.directives.client;

import java.util.List;

/**
 * Finds directives by name.
 */
public interface DirectiveServiceInterface {

    /** The directives of that name; empty when there is none. */
    List<Directive> find(String name);
}
