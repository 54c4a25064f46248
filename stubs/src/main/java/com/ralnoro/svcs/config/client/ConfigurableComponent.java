// Stand-in for the configuration service's configurable component.
package com.ralnoro.svcs.config.client;

import com.ralnoro.svcs.commons.ObjectIdentity;

/**
 * Something the configuration service holds configuration for, such as an {@link Application}.
 */
public interface ConfigurableComponent {

    ObjectIdentity getIdentity();

    String getName();
}
