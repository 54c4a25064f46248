// Stand-in for the platform's URL generator, read from the configuration service's registrations.
package com.ralnoro.svcs.config.client;

import org.apache.commons.lang.StringUtils;

/**
 * Joins an application's registered external URL with a URI (and query).
 */
public class RegistrationUrlGenerator implements UrlGeneratorInterface {

    private final ConfigurationServiceInterface configurationService;

    public RegistrationUrlGenerator(ConfigurationServiceInterface configurationService) {
        this.configurationService = configurationService;
    }

    @Override
    public String generateExternalUrl(String applicationName, String uri, String query) {
        String base = configurationService.getRegistration(applicationName).getExternalUrl();
        String url = StringUtils.removeEnd(base, "/") + "/" + StringUtils.removeStart(uri, "/");
        return StringUtils.isEmpty(query) ? url : url + "?" + query;
    }
}
