// Stand-in for the configuration service's site configuration.
package com.ralnoro.svcs.config.client;

import java.util.Properties;

/**
 * Settings of the whole site, not of one application.
 */
public class SiteConfiguration {

    private final Properties settings;

    public SiteConfiguration(Properties settings) {
        this.settings = settings;
    }

    public Properties getSettings() {
        return settings;
    }
}
