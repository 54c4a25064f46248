// Stand-in for the configuration service's application entry.
package com.ralnoro.svcs.config.client;

import com.ralnoro.svcs.commons.ObjectIdentity;

/**
 * An application known to the configuration service, with its registration and configuration.
 */
public class Application implements ConfigurableComponent {

    private final String id;
    private final String name;
    private final ApplicationRegistration registration;
    private final ApplicationConfiguration configuration;

    public Application(String id, String name, ApplicationRegistration registration, ApplicationConfiguration configuration) {
        this.id = id;
        this.name = name;
        this.registration = registration;
        this.configuration = configuration;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ObjectIdentity getIdentity() {
        return new ObjectIdentity(id);
    }

    public ApplicationRegistration getRegistration() {
        return registration;
    }

    public ApplicationConfiguration getConfiguration() {
        return configuration;
    }
}
