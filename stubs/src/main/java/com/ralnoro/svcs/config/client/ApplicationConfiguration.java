// Stand-in for the configuration service's application configuration.
package com.ralnoro.svcs.config.client;

import java.util.Properties;

/**
 * An application's description and settings.
 */
public class ApplicationConfiguration {

    private final String description;
    private final Properties settings;

    public ApplicationConfiguration(String description, Properties settings) {
        this.description = description;
        this.settings = settings;
    }

    public String getDescription() {
        return description;
    }

    public Properties getSettings() {
        return settings;
    }
}
