// Stand-in for the platform's REST link model: a list of links.
package com.ralnoro.commons.rest.links;

import java.util.ArrayList;

/**
 * The links of a REST resource or collection.
 */
public class Links extends ArrayList<Link> {

    private static final long serialVersionUID = 1L;
}
